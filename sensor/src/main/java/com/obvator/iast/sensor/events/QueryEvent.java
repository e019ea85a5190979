/*
 * Carries one answer to a scanner query and writes it to a message packer in a fixed order: the
 * scan id when one is known, then the label, the answer lines, an empty source position and the
 * end marker.
 */
package com.obvator.iast.sensor.events;

import com.obvator.iast.boot.sensor.context.IMessagePacker;
import com.obvator.iast.boot.sensor.events.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The answer to one sensor query: the query's name as label, the answer's lines as data, no source
 * location, and the scan id of the request that asked.
 */
public class QueryEvent extends Event {

    protected final List<String> data;
    private final String scanId;

    public QueryEvent(final String label, final Collection<String> data, final String scanId) {
        super(null, label);
        // The lines are copied into a new list, so later changes to the caller's collection do not
        // reach the event; a sorted collection such as a TreeSet keeps its order in the copy.
        this.data = new ArrayList<String>(data);
        this.scanId = scanId;
    }

    @Override
    public void sendtoScanner(final IMessagePacker packer) {
        if (scanId != null) {
            packer.setScanId(scanId);
        }
        packer.addEventLabel(eventLabel);
        packer.addArrayData(data);
        packer.addFileNameAndLineNumber(null, null);
        packer.addEndIdentifier();
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventLabel, data, scanId);
    }

    @Override
    public boolean equals(final Object obj) {
        // Comparing exact classes keeps a subclass such as RouteQueryEvent from equalling a plain
        // QueryEvent with the same label, lines and scan id.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        final QueryEvent other = (QueryEvent) obj;
        return Objects.equals(eventLabel, other.eventLabel) && data.equals(other.data)
                && Objects.equals(scanId, other.scanId);
    }

    @Override
    public String toString() {
        return eventLabel + " " + data;
    }
}
