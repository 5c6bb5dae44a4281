package com.tallarix.rice.p2.ui.sdk;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * Runs every @Test method of the fragment's *Test classes once the workbench is up, prints each
 * failure and a last line "N passed, N failed", then closes the workbench and ends the process,
 * non-zero when a test failed or none ran.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		int passed = 0;
		int failed = 0;
		Bundle bundle = ProvSDKUIActivator.getContext().getBundle();
		Enumeration<URL> entries = bundle.findEntries("/", "*Test.class", true); //$NON-NLS-1$ //$NON-NLS-2$
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			try {
				Class<?> testClass = bundle.loadClass(path.substring(1, path.length() - 6).replace('/', '.'));
				Constructor<?> constructor = testClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				for (Method method : testClass.getDeclaredMethods()) {
					if (!method.isAnnotationPresent(Test.class)) {
						continue;
					}
					try {
						method.setAccessible(true);
						method.invoke(constructor.newInstance());
						passed++;
					} catch (InvocationTargetException e) {
						failed++;
						System.out.println("FAILED " + testClass.getSimpleName() + "." + method.getName()); //$NON-NLS-1$ //$NON-NLS-2$
						e.getCause().printStackTrace(System.out);
					}
				}
			} catch (ReflectiveOperationException e) {
				failed++;
				e.printStackTrace(System.out);
			}
		}
		System.out.println(passed + " passed, " + failed + " failed"); //$NON-NLS-1$ //$NON-NLS-2$
		int exitCode = failed > 0 || passed == 0 ? 1 : 0;
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			PlatformUI.getWorkbench().close();
			Runtime.getRuntime().halt(exitCode);
		});
	}
}
