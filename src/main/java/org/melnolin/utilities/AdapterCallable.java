/*
 * Declares a contract that lists available AdapterEntry values and derives an identifier string
 * and a description string from each one.
 */
package org.melnolin.utilities;

import java.util.List;

import org.melnolin.sn.protocol.phy.AdapterEntry;

public interface AdapterCallable {

    abstract  List<AdapterEntry> listAvailableAdapters();

    public String calculateIdentifier(AdapterEntry ae);

    public String calculateDescription(AdapterEntry ae);

}
