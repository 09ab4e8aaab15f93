// Stand-in for the hidden-string decoder: the strings it decodes are not in this source,
// so it decodes nothing and returns its argument unchanged.
package es.zensavia.transport.monitoring.a;

public class b$b {

	/**
	 * Hands back its argument as is, with no change to the text.
	 */
	public static String Q(String s) {
		return s;
	}
}
