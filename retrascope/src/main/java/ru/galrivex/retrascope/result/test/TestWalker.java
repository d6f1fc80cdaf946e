/*
 * Walks a test depth-first and reports each element to a TestVisitor, wrapping every test,
 * sequence, vector, event list and transaction in begin and end calls. For a sequence, its event
 * list is reported before its vectors, and for a vector, before its transactions. The walker keeps
 * no state but the visitor, so any visit method can start a walk at its level. It iterates over
 * the copies the getters return, so a visitor that changes the structure does not disturb the loop
 * in progress.
 */
package ru.galrivex.retrascope.result.test;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.util.InvariantChecks;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;

public final class TestWalker
{
    private final TestVisitor visitor;

    public TestWalker(final TestVisitor visitor)
    {
      InvariantChecks.checkNotNull(visitor);

      this.visitor = visitor;
    }

    public void start(final Test test)
    {
      InvariantChecks.checkNotNull(test);

      visitor.onTestBegin(test);

      for (final Sequence sequence : test.getSequences())
      {
        visitSequence(sequence);
      }

      visitor.onTestEnd(test);
    }
    
    public void visitSequence(final Sequence sequence)
    {
      InvariantChecks.checkNotNull(sequence);
      
      visitor.onSequenceBegin(sequence);
      
      visitEventList(sequence.getEventList());
      
      for (final TestVector vector : sequence.getVectors())
      {
        visitVector(vector);
      }
      
      visitor.onSequenceEnd(sequence);
    }

    public void visitVector(final TestVector vector)
    {
      InvariantChecks.checkNotNull(vector);
      
      visitor.onVectorBegin(vector);
      
      visitEventList(vector.getEventList());
      
      for (final Transaction transaction : vector.getTransactions())
      {
        visitTransaction(transaction);
      }
      
      visitor.onVectorEnd(vector);
    }
    
    public void visitTransaction(final Transaction transaction)
    {
      InvariantChecks.checkNotNull(transaction);
      
      visitor.onTransactionBegin(transaction);

      // Variables come from a HashMap copy, so they are reported in no fixed order, and each value
      // passed on must be non-null to pass visitVariable's check.
      for (final String variableName : transaction.getValues().keySet())
      {
        visitVariable(variableName, transaction.getValues().get(variableName));
      }
      
      visitor.onTransactionEnd(transaction);
    }

    public void visitEventList(final EventList eventList)
    {
      InvariantChecks.checkNotNull(eventList);

      visitor.onEventListBegin(eventList);
      
      for (final Event event : eventList.getEvents())
      {
        visitEvent(event);
      }
      
      visitor.onEventListEnd(eventList);
    }

    public void visitEvent(final Event event)
    {
      InvariantChecks.checkNotNull(event);

      visitor.onEvent(event);
    }
    
    public void visitVariable(final String name, final Node value)
    {
      InvariantChecks.checkNotNull(name);
      InvariantChecks.checkNotNull(value);
      
      visitor.onVariable(name, value);
    }
}
