package ru.galrivex.retrascope.model.basis;

import ru.galrivex.fortress.expression.NodeVariable;
import ru.galrivex.retrascope.model.cfg.CfgStatementType;

/**
 * A concurrent process of a module: a sensitivity list and a body of statements.
 */
public class ModuleProcess extends Statement {

    private final String name;
    /**
     * Never null: the constructor copies events into it, so later changes to the given list do not
     * reach this process.
     */
    private final EventList eventList = new EventList();
    private final boolean initial;

    /**
     * @param name the label, or null.
     * @param eventList the sensitivity list (copied), or null for none.
     * @param initial whether the process runs once at the start (a Verilog 'initial' block).
     */
    public ModuleProcess(final String name, final EventList eventList, final boolean initial) {
        this.name = name;
        if (eventList != null) {
            this.eventList.addEvents(eventList);
        }
        this.initial = initial;
    }

    /**
     * Not initial, with an empty sensitivity list.
     */
    public ModuleProcess(final String name) {
        this(name, new EventList(), false);
    }

    /**
     * Copies the name, events and meta information. The copy lists the same body statements
     * (they keep their parent); call removeAllStatements to start empty.
     */
    public ModuleProcess(final ModuleProcess process) {
        this(process, false);
    }

    protected ModuleProcess(final ModuleProcess process, final boolean deep) {
        super(process, deep);
        this.name = process.name;
        this.eventList.addEvents(process.eventList);
        this.initial = process.initial;
    }

    /**
     * @return the label, or the id for a process without one.
     */
    public String getName() {
        // Without a label the id is used, e.g. "process_7", which no other statement shares.
        return name != null ? name : getId();
    }

    /**
     * Returns the live list, so events added to it change this process's sensitivity.
     */
    public EventList getEventList() {
        return eventList;
    }

    public void addEvent(final Event event) {
        eventList.add(event);
    }

    /**
     * Matches on the variable only and ignores the edge type and any slice, so both posedge clk
     * and a slice of clk count for clk.
     */
    public boolean hasEvent(final NodeVariable variable) {
        for (final Event event : eventList) {
            if (event.getRangedVariable().getVariable().equals(variable)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInitial() {
        return initial;
    }

    @Override
    public Enum<?> getType() {
        return CfgStatementType.PROCESS;
    }

    @Override
    public Statement deepCopy() {
        return new ModuleProcess(this, true);
    }

    @Override
    public String getDescription() {
        return String.format("process %s", getName());
    }
}
