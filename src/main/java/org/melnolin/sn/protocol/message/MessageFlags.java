package org.melnolin.sn.protocol.message;

import javax.annotation.Nullable;

public enum MessageFlags {
	// messages
	MID_QUERY_ARG(0x5000), /* simple query of args - answer with args */
	MID_QUERY_DESC(0x7000), /* forced answer with args and descriptor */
	MID_QUERY(0x8000), /* forced answer with args and descriptor */
	MID_STATUS_EOM(0xc000), /* status report (this is essentially a masked NACK, i.e. no descriptor header) */
	MID_NORMAL(0x0000),
	MID_UPDATE(0x0D00), /* incoming variable update */
	;

	public static final int MID_FUNSTA_MASK = 0xf000; /* used to extract function and status from flags */

	private static final int ID_MASK = 0x3ff;

	public static MessageFlags constructFlags(int flags) {
		// Only the top nibble decides. MID_QUERY and MID_UPDATE are never returned, so 0x8000 and
		// 0x0D00 both map to MID_NORMAL.
		int masked = flags & MID_FUNSTA_MASK;

		if (masked == MessageFlags.MID_QUERY_ARG.getFlag()) {
			return MessageFlags.MID_QUERY_ARG;
		} else if (masked == MessageFlags.MID_QUERY_DESC.getFlag()) {
			return MessageFlags.MID_QUERY_DESC;
		} else if (masked == MessageFlags.MID_STATUS_EOM.getFlag()) {
			return MessageFlags.MID_STATUS_EOM;
		}
		return MessageFlags.MID_NORMAL;
	}

	public static boolean isQuery(@Nullable MessageFlags flags) {
		return flags != null && (flags == MID_QUERY_ARG || flags == MID_QUERY_DESC || flags == MID_QUERY);
	}

	public static boolean isQueryDesc(@Nullable MessageFlags flags) {
		return flags != null && flags == MID_QUERY_DESC;
	}

	public static boolean isUpdate(@Nullable MessageFlags flags) {
		// isUpdate is true for MID_NORMAL and MID_STATUS_EOM as well as MID_UPDATE, so an unmarked
		// message also counts as an update.
		return flags != null && (flags == MID_UPDATE || flags == MID_NORMAL || flags == MID_STATUS_EOM);
	}

	private final int flag;

	public final int getFlag() {
		return flag;
	}

	private MessageFlags(int flag) {
		this.flag = flag;
	}
}
