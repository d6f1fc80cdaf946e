/*
 * Receives callbacks from TestWalker as it walks a test: each Begin call is matched by its End
 * call once every nested element has been reported, while events and variables arrive as single
 * calls.
 */
package ru.galrivex.retrascope.result.test;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;

public interface TestVisitor
{
  void onTestBegin(Test test);

  void onTestEnd(Test test);

  void onSequenceBegin(Sequence sequence);

  void onSequenceEnd(Sequence sequence);

  void onVectorBegin(TestVector vector);

  void onVectorEnd(TestVector vector);

  void onTransactionBegin(Transaction transaction);
  
  void onTransactionEnd(Transaction transaction);

  void onEventListBegin(EventList eventList);
  
  void onEventListEnd(EventList eventList);

  void onEvent(Event event);
  
  void onVariable(String name, Node value);
}
