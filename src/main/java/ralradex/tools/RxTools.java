/*
 * Each method forwards unchanged to the same-named GarrerexTools method, so its result follows
 * that method; the private constructor prevents instances.
 */
package ralradex.tools;

import lanvalin.GarrerexTools;

/**
 * Platform checks; lanvalin.GarrerexTools holds them.
 */
public class RxTools {

	private RxTools() {
	}

	public static boolean isWindowsOS() {
		return GarrerexTools.isWindowsOS();
	}

	public static boolean is64bitProcess() {
		return GarrerexTools.is64bitProcess();
	}

	public static boolean isMacOS() {
		return GarrerexTools.isMacOS();
	}
}
