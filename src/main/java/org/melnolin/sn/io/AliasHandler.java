/*
 * Holds the entries of one preset's aliases.
 */
package org.melnolin.sn.io;

/**
 * Aliases: named commands of a preset, with description and list position.
 */
public class AliasHandler {

	public static class AliasEntry {
		private final String name;
		private final String command;
		private final String description;
		/**
		 * Not set by the constructor: it stays 0 until setIndex gives the entry its place in the
		 * list.
		 */
		private int index;

		public AliasEntry(String name, String command, String description) {
			this.name = name;
			this.command = command;
			this.description = description;
		}

		public String getName() {
			return name;
		}

		public String getCommand() {
			return command;
		}

		public String getDescription() {
			return description;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}
	}
}
