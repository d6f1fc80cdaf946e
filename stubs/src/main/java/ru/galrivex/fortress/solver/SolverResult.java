// Stand-in for ru.galrivex.fortress: a small working replacement written from this project's calls.
package ru.galrivex.fortress.solver;

import java.util.List;

import ru.galrivex.fortress.data.Variable;

public final class SolverResult {
    public enum Status {
        SAT, UNSAT, UNKNOWN, ERROR
    }

    private final Status status;
    private final List<Variable> variables;
    private final List<String> errors;

    public SolverResult(Status status, List<Variable> variables, List<String> errors) {
        this.status = status;
        this.variables = variables;
        this.errors = errors;
    }

    public Status getStatus() {
        return status;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return status + " " + variables + (errors.isEmpty() ? "" : " " + errors);
    }
}
