#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse workbench from the pom's bundles under target/eclipse
# and launches it with the plug-in and the example contributor started.
# Usage: ./start.sh [-test] [name,type,version,uri ...]     headless: xvfb-run -a ./start.sh ...
# -test adds the test fragment, which runs the tests once the workbench is up and then exits.
set -e
cd "$(dirname "$0")"
tests=
if [ "$1" = -test ]; then tests=target/com.tallarix.rice.p2-1.0.0-tests.jar; shift; fi
mvn -B -q package
rt=$PWD/target/eclipse
rm -rf "$rt"
mkdir -p "$rt/wrapped" "$rt/example" "$rt/configuration" "$rt/p2/org.eclipse.equinox.p2.engine/profileRegistry/SDKProfile.profile"

# A plain jar becomes a bundle exporting every class package and importing the rest dynamically.
wrap() { # jar symbolic-name [export attributes]
	local dir=$rt/wrapped/$2 version=${1##*-}
	unzip -qo "$1" -d "$dir"
	rm -f "$dir"/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}
	local packages=$(cd "$dir" && find . -name '*.class' -printf '%h\n' | sort -u | sed "s|^\./||;s|/|.|g;s|\$|$3|" | paste -sd,)
	{ printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n' "$2" "${version%.jar}"
		[ -z "$packages" ] || echo "Export-Package: $packages"; } |
		awk '{ while (length($0) > 70) { print substr($0, 1, 70); $0 = " " substr($0, 71) } print }' > "$dir.mf"
	jar cfm "$dir.jar" "$dir.mf" -C "$dir" .
}
for jar in target/plugins/*.jar; do
	unzip -p "$jar" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' && continue
	name=$(basename "${jar%-*}")
	case $name in
		xml-apis-ext) wrap "$jar" org.w3c.css.sac ';version=1.3.0' ;;
		xmlgraphics-commons) wrap "$jar" org.apache.xmlgraphics ;;
		xercesImpl) wrap "$jar" org.apache.xerces ;;
		*) wrap "$jar" "org.apache.${name//-/.}" ;;
	esac
done

# the example contributor (example/), which adds the repositories named by the arguments
javac -d "$rt/example" -cp target/classes example/*.java
jar cfm "$rt/wrapped/com.tallarix.rice.p2.example.jar" example/MANIFEST.MF -C "$rt/example" . -C example OSGI-INF

bundles=
for jar in target/plugins/*.jar target/com.tallarix.rice.p2-1.0.0.jar $tests "$rt"/wrapped/*.jar; do
	case $(basename "$jar") in
		org.eclipse.osgi-[0-9]*) continue ;;
		*-tests.jar) start= ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*|org.eclipse.equinox.p2.core-*|com.tallarix.*) start=@start ;;
		*) unzip -p "$jar" META-INF/MANIFEST.MF | grep -q '^Bundle-SymbolicName' || continue; start= ;;
	esac
	bundles+=${bundles:+,}reference:file:$(realpath "$jar")$start
done
cat > "$rt/configuration/config.ini" <<END
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.p2.data.area=$rt/p2
eclipse.p2.profile=SDKProfile
osgi.instance.area=$rt/workspace
END
# the host's part: an empty profile for _SELF_
echo "<?xml version='1.0' encoding='UTF-8'?><?profile version='1.0.0'?><profile id='SDKProfile' timestamp='1'/>" \
	> "$rt/p2/org.eclipse.equinox.p2.engine/profileRegistry/SDKProfile.profile/1.profile"

# Equinox's own main keeps the framework running after the workbench closes; this one shuts it down.
cat > "$rt/Start.java" <<'END'
public class Start {
	public static void main(String[] args) throws Exception {
		Object result = org.eclipse.core.runtime.adaptor.EclipseStarter.run(args, null);
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}
}
END
java -Dosgi.compatibility.bootdelegation=true -Dcom.tallarix.rice.p2.example.repos="$(printf '%s\n' "$@")" \
	-cp target/plugins/org.eclipse.osgi-[0-9]*.jar "$rt/Start.java" -configuration "$rt/configuration" -data "$rt/workspace" -consoleLog
