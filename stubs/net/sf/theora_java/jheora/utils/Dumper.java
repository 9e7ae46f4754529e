// Stand-in for theora-java's net.sf.theora_java.jheora.utils.Dumper, which no registry serves:
// prints the fields of a jogg Packet and of jheora's Info and Comment.
package net.sf.theora_java.jheora.utils;

import java.util.Arrays;

import com.fluendo.jheora.Comment;
import com.fluendo.jheora.Info;
import com.jcraft.jogg.Packet;

public class Dumper {

	public static void dump(Packet p) {
		System.out.println("Packet: bytes=" + p.bytes + " b_o_s=" + p.b_o_s + " e_o_s=" + p.e_o_s + " granulepos=" + p.granulepos + " packetno=" + p.packetno);
	}

	public static void dump(Info i) {
		System.out.println("Info: " + i.width + "x" + i.height + " frame " + i.frame_width + "x" + i.frame_height + " offset " + i.offset_x + "," + i.offset_y
				+ " fps " + i.fps_numerator + "/" + i.fps_denominator + " aspect " + i.aspect_numerator + "/" + i.aspect_denominator
				+ " version " + i.version_major + "." + i.version_minor + "." + i.version_subminor + " quality " + i.quality + " bitrate " + i.target_bitrate);
	}

	public static void dump(Comment c) {
		System.out.println("Comment: vendor=" + c.vendor + " user_comments=" + Arrays.toString(c.user_comments));
	}
}
