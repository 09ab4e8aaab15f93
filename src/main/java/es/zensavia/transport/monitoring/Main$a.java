// Stand-in for the hidden-string decoder: the strings it decodes are not in this source,
// so it decodes nothing and returns its argument unchanged.
package es.zensavia.transport.monitoring;

/**
 * Gives back exactly the string it is passed, so null in gives null out.
 */
public class Main$a {

	public static String v(String s) {
		return s;
	}
}
