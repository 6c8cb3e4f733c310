/*
 * Serial port settings, defaulting to 9600 baud, 8 data bits, 1 stop bit, no parity, no flow
 * control, a "\r" line break and a frame timeout of 1000, plus enums that convert each setting to
 * and from its stored text or number. Each parseValue maps null or unrecognised input to that
 * setting's default instead of failing. For LineBreak, FlowControl and Parity, toString produces
 * exactly the text parseValue accepts, so those values round-trip through string storage.
 */
package org.melnolin.sn.protocol.phy;

public class SerialDriverSettings {
	public String port;
	public String preset;
	public BaudRate baudRate;
	public DataBits dataBits;
	public StopBits stopBits;
	public Parity parity;
	public FlowControl flowControl;
	public LineBreak lineBreak;
	public int frameTimeout;

	public SerialDriverSettings(String port, String preset){
		this.port = port;
		this.preset = preset;
		this.baudRate = BaudRate.BAUD_9600;
		this.dataBits = DataBits.DATA_8;
		this.stopBits = StopBits.STOP_1;
		this.parity = Parity.PARITY_NONE;
		this.flowControl = FlowControl.FLOW_NONE;
		this.lineBreak = LineBreak.BREAK_R;
		this.frameTimeout = 1000;
	}

	public SerialDriverSettings(String port){
		this(port, null);
	}


	@Override
	public String toString() {
		// A non-empty preset shows with the port in parentheses, e.g. preset "lab" and port "COM3"
		// give "lab (COM3)"; otherwise only the port is shown.
		if (this.preset != null && this.preset.length()>0) {
			return this.preset + " (" + this.port + ")";
		} else {
			return this.port;
		}
	}

	public enum LineBreak {
		BREAK_R("\r"), BREAK_RN("\r\n"), BREAK_N("\n");

		private String value;
		/**
		 * Expects escaped text, a backslash followed by a letter, not actual control characters;
		 * e.g. "\\r\\n" gives BREAK_RN, whose getValue is a real carriage return and line feed.
		 * Anything else gives BREAK_R.
		 */
		public static LineBreak parseValue(String value) {
			if (value==null) return BREAK_R;
				if (value.equals("\\r")) {
					return BREAK_R;
				} else if (value.equals("\\r\\n")) {
					return BREAK_RN;
				} else if(value.equals("\\n")) {
					return BREAK_N;
				} else {
					return BREAK_R;
				}
		}
		public String getValue() {
			return this.value;
		}
		LineBreak(String v) {
			this.value = v;
	    }

		@Override
		public String toString() {
			if (this==BREAK_R) return "\\r";
			if (this==BREAK_RN) return "\\r\\n";
			return "\\n";
		}

	}

	public enum FlowControl {
		FLOW_NONE,
		FLOW_RTSCTS_IN_OUT,
		FLOW_XONXOFF_IN_OUT;

		/**
		 * Matching is case-sensitive: "RTS/CTS" falls through to FLOW_NONE.
		 */
		public static FlowControl parseValue(String value) {
			if (value==null) return FLOW_NONE;
				if (value.equals("None")) {
					return  FLOW_NONE;
				} else if (value.equals("rts/cts")) {
					return FLOW_RTSCTS_IN_OUT;
				} else if(value.equals("xon/xoff")) {
					return FLOW_XONXOFF_IN_OUT;
				} else {
					return FLOW_NONE;
				}
		}
		@Override
		public String toString() {
			if (this== FLOW_NONE) return "None";
			if (this== FLOW_RTSCTS_IN_OUT) return "rts/cts";
			return "xon/xoff";
		}
	}

	public enum Parity {
		PARITY_NONE,
		PARITY_EVEN,
		PARITY_ODD,
		PARITY_MARK,
		PARITY_SPACE;

		/**
		 * Case-sensitive: "even" gives PARITY_NONE.
		 */
		public static Parity parseValue(String value) {
			if (value==null) return PARITY_NONE;
				if (value.equals("None")) {
					return  PARITY_NONE;
				} else if (value.equals("Even")) {
					return PARITY_EVEN;
				} else if(value.equals("Odd")) {
					return PARITY_ODD;
				} else if(value.equals("Mark")) {
					return PARITY_MARK;
				} else if(value.equals("Space")) {
					return PARITY_SPACE;
				}
				else {
					return PARITY_NONE;
				}
		}

		@Override
		public String toString() {
			if (this==PARITY_NONE) return "None";
			if (this==PARITY_EVEN) return "Even";
			if (this==PARITY_ODD) return "Odd";
			if (this==PARITY_MARK) return "Mark";
			return "Space";
		}
	}

	public enum StopBits {
		/**
		 * The code 15 stands for one and a half stop bits; toString shows it as "1.5", which
		 * parseValue(int) cannot read back.
		 */
		STOP_1(1), STOP_15(15), STOP_2(2);
		private int value;
		/**
		 * e.g. 15 gives STOP_15, and an unlisted value such as 3 gives STOP_1.
		 */
		public static StopBits parseValue(int value) {
			switch (value) {
			case 1: return STOP_1;
			case 15: return STOP_15;
			case 2: return STOP_2;
			default: return STOP_1;
			}
		}

		public int getValue() {
			return this.value;
		}

		@Override
		public String toString() {
			switch (this.value) {
			case 1: return "1";
			case 15: return "1.5";
			case 2: return "2";
			default: return "1";
			}
		}

		StopBits(int value) {
			this.value = value;
	    }
	}

	public enum DataBits {
		DATA_5(5), DATA_6(6), DATA_7(7), DATA_8(8);
		private int value;
		/**
		 * Any unlisted width, e.g. 9, gives DATA_8.
		 */
		public static DataBits parseValue(int value) {
			switch (value) {
			case 5: return DATA_5;
			case 6: return DATA_6;
			case 7: return DATA_7;
			case 8: return DATA_8;
			default: return DATA_8;
			}
		}
		public int getValue() {
			return this.value;
		}
		@Override
		public String toString() {
			switch (this.value) {
			case 5: return "5";
			case 6: return "6";
			case 7: return "7";
			case 8: return "8";
			default: return "8";
			}
		}
		DataBits(int value) {
			this.value = value;
	    }
	}

	public enum BaudRate {
		BAUD_2400(2400),
		BAUD_4800(4800),
		BAUD_9600(9600),
		BAUD_19200(19200),
		BAUD_38400(38400),
		BAUD_57600(57600),
		BAUD_115200(115200),
		BAUD_230400(230400),
		BAUD_460800(460800),
		BAUD_921600(921600);

		private int value;

		/**
		 * An unsupported rate such as 300 gives BAUD_9600.
		 */
		public static BaudRate parseValue(int value) {
			switch (value) {
			case 2400: return BAUD_2400;
			case 4800: return BAUD_4800;
			case 9600: return BAUD_9600;
			case 19200: return BAUD_19200;
			case 38400: return BAUD_38400;
			case 57600: return BAUD_57600;
			case 115200: return BAUD_115200;
			case 230400: return BAUD_230400;
			case 460800: return BAUD_460800;
			case 921600: return BAUD_921600;
			default: return BAUD_9600;
			}
		}
		public int getValue() {
			return this.value;
		}
		@Override
		public String toString() {
			return Integer.toString(this.value);
		}
		BaudRate(int value) {
			this.value = value;
	    }
	}
}
