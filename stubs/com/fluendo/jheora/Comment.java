// Stand-in for Debian's com.fluendo.jheora.Comment (libcortado-java): the same members, but
// vendor and user_comments public, as in theora-java's jheora that TheoraDecoder was written for.
// It comes before cortado.jar on the classpath; Debian's Info fills it.
package com.fluendo.jheora;

public class Comment {
	public String[] user_comments;
	public String vendor;

	public void clear() {
		user_comments = null;
		vendor = null;
	}
}
