/*
 * Holds one table row: a header description, a parameter name, an optional unit and an ordered
 * list of value cells. Names are shortened for display by dropping the structure prefix up to the
 * last '.' and trailing digits. The static helpers prune a whole table: rows whose first cell is
 * "_hide" are dropped first, then columns whose cell in row 0 is "_hide" are dropped from every
 * row.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayList;
import java.util.List;

import org.melnolin.utilities.UnitUtil;

class TableEntry {
    private String description;
    private String name;
    private List<TableValueEntry> values;
    private String unit = null;

    TableEntry(String description, String name) {
        this.values = new ArrayList();
        this.description = description;
        this.name = name;
    }

    public String getName() {
        return removeDigitsAndStructure(this.name, this.values.size());
    }

    public String getFullName() {
        return removeDigits(this.name, this.values.size());
    }

    /**
     * Throws on a null or empty name, since it reads the last character.
     */
    public boolean isVectorVariable() {
        return Character.isDigit(this.name.charAt(this.name.length() - 1));
    }

    public String getHeader() {
        return this.description;
    }

    public String getUnit() {
        return UnitUtil.formatUnit(this.unit);
    }

    /**
     * Trailing digits are stripped only when there is more than one value; e.g. "temp12" with two
     * values gives "temp", with one value it stays "temp12". The loop stops at index 1, so "123"
     * becomes "1", never "".
     */
    protected static String removeDigits(String str, int valSize) {
        String result;
        if (str != null) {
            result = str;
            if(valSize > 1) {// if the variable has vector values of length 1 don't strip of the (vector) number !
                int re;
                for(re = str.length() - 1; re > 0 && Character.isDigit(str.charAt(re)); --re) {
                    result = str.substring(0, re);
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    private static String removeDigitsAndStructure(String str, int valSize) {
        if (str != null) {
            // 46 is the '.' character, so "a.b.temp3" keeps only "temp3" before the digit
            // stripping.
            int re = str.lastIndexOf(46);
            if (re >= 0 && re < str.length()) {
                str = str.substring(re + 1);
            }
        }
        return removeDigits(str, valSize);
    }

    public void appendDescription(String description) {
        // If the description is still null, the text replaces the description;
        // otherwise it is appended after a space.
        if (this.description != null) {
            description = this.description + " " + description;
        }
        this.description = description;
    }

    public void setName(String name) {
        if (name != null) {
            this.name = name.trim();
        }
    }

    public void setUnit(String unit) {
        if (unit != null) {
            this.unit = unit.trim();
        }
    }

    public void addValue(String value, boolean readOnly, boolean listValue, String pushOption) {
        this.values.add(new TableEntry.TableValueEntry(value, readOnly, listValue, pushOption));
    }

    public List<TableValueEntry> getTableValues() {
        return this.values;
    }

    /**
     * Row 0 is the reference for columns, and the same list is shrunk by removeVerticalLine, so
     * each pass sees the updated columns. With removeFirstVar false, column 0 is kept even if it
     * holds "_hide".
     */
    public static void removeNaNEntries(List<TableEntry> table, boolean removeFirstVar) {
        removeHorizontal(table, removeFirstVar);
        if (!table.isEmpty()) {
            List<TableValueEntry> values = table.get(0).getTableValues();

            int last;
            // Finds the first hidden column, removes it from all rows and starts over until no
            // hidden column remains.
            do {
                last = -1;
                for (int i = 0; i < values.size(); ++i) {
                    if (isHideValue(values.get(i).value) && (i > 0 || removeFirstVar)) {
                        last = i;
                        break;
                    }
                }

                if (last >= 0) {
                    removeVerticalLine(table, last);
                }
            } while(last >= 0);
        }

    }

    /**
     * Rows with too few cells to reach index are left unchanged.
     */
    private static void removeVerticalLine(List<TableEntry> table, int index) {
        for(int i = 0; i < table.size(); ++i) {
            List values = table.get(i).getTableValues();
            if (values.size() > index) {
                values.remove(index);
            }
        }

    }

    private static void removeHorizontal(List<TableEntry> table, boolean removeFirstVar) {
        boolean inx;
        // Restarts the scan from row 0 after every removal and stops after a pass that removes
        // nothing.
        do {
            int i = 0;

            while(true) {
                if (i < table.size()) {
                    List values = table.get(i).getTableValues();
                    // Rows with no cells are kept, and so is row 0 when removeFirstVar is true.
                    if (values.isEmpty() || !isHideValue(((TableEntry.TableValueEntry)values.get(0)).value) || i <= 0 && removeFirstVar) {
                        ++i;
                        continue;
                    }

                    table.remove(i);
                    inx = true;
                } else {
                    inx = false;
                }
                break;
            }
        } while(inx);
    }

    /**
     * A cell whose value is null throws here.
     */
    private static boolean isHideValue(String value) {
        return value.equals("_hide");
    }

    /**
     * Immutable cell: its value plus the read-only, list and push flags given to addValue.
     */
    public static class TableValueEntry {
        public final String value;
        public final boolean readOnly;
        public final boolean listValue;
        public final String pushOption;

        public TableValueEntry(String value, boolean readOnly, boolean listValue, String pushOption) {
            this.value = value;
            this.readOnly = readOnly;
            this.listValue = listValue;
            this.pushOption = pushOption;
        }
    }
}
