/*
 * Models one step of a test: a set of transactions applied together with the events that trigger
 * them, plus lookups of a variable across those transactions. Transactions are kept in a HashSet,
 * so equal ones collapse into one, and iteration order is unspecified; that order drives getValue,
 * toString and the walker. The event list is held by reference and changed in place by addEvent
 * and addEvents, while the transaction set is copied on the way in and out.
 */
package ru.galrivex.retrascope.result.test;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.retrascope.model.basis.Event;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * The class {@link TestVector} stores the values needed to perform a test
 * at one point of time: a set of {@link Transaction}s together with
 * an {@link EventList}.
 * 
 * @see Transaction
 * @see EventList
 */
@XmlType(propOrder = { "events", "transactions" }, name = "vector")
@XmlRootElement
public class TestVector
{

  private final static String LEFT_STRING_BOUND = "{";
  private final static String EVENTS_STRING_HEADER = "events: ";
  private final static String EVENTS_STRING_DELIMITER = "; ";
  private final static String TRANSACTION_STRING_HEADER = "transaction: ";
  private final static String TRANSACTION_STRING_DELIMITER = "; ";
  private final static String RIGHT_STRING_BOUND = "}";

  @XmlElement
  private EventList events;
  // Set membership uses Transaction.equals, which compares only variable maps, so two transactions
  // with the same name-to-value pairs count once.
  @XmlElement(name = "transaction")
  private Set<Transaction> transactions;

  public TestVector()
  {
    transactions = new HashSet<Transaction>();
    events = new EventList();
  }

  // events is kept by reference, so adding events here also changes the caller's list and any
  // other vector sharing it.
  public TestVector(Collection<Transaction> transactions, EventList events)
  {
    this.transactions = new HashSet<Transaction>(transactions);
    this.events = events;
  }

  public void addTransaction(Transaction transaction)
  {
    transactions.add(transaction);
  }

  public void addEvent(Event event)
  {
    events.add(event);
  }

  public void addEvents(Collection<Event> events)
  {
    for (Event event : events)
    {
      this.events.add(event);
    }
  }

  public EventList getEventList()
  {
    return events;
  }

  public Set<Transaction> getTransactions()
  {
    return new HashSet<Transaction>(transactions);
  }

  // True only when the event list is empty and every transaction has no variables, so a vector
  // with no transactions counts as empty if its events are. Empty transactions in the set do not
  // make it non-empty.
  public boolean isEmpty()
  {
    if (!events.isEmpty())
      return false;
    for (Transaction transaction : transactions)
    {
      if (!transaction.isEmpty())
        return false;
    }
    return true;
  }

  public boolean containsVariable(String name)
  {
    for (Transaction transaction : transactions)
    {
      if (transaction.containsVariable(name))
        return true;
    }
    return false;
  }

  // Returns the value from the first transaction, in set iteration order, that has the name, so
  // when several bind it the one chosen is unspecified. Returns null when none has it, and also
  // when the found binding maps to null.
  public Node getValue(String variableName)
  {
    for (Transaction transaction : transactions)
    {
      if (transaction.containsVariable(variableName))
        return transaction.getValue(variableName);
    }

    return null;
  }

  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + events.hashCode();
    result = prime * result + transactions.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof TestVector))
      return false;
    final TestVector vectorToCompare = (TestVector) obj;
    return (events.equals(vectorToCompare.events) && transactions
        .equals(vectorToCompare.transactions));
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder(LEFT_STRING_BOUND);

    stringBuilder.append(EVENTS_STRING_HEADER);
    stringBuilder.append(events);
    stringBuilder.append(EVENTS_STRING_DELIMITER);

    int preTransactionsStringBuilderLength = stringBuilder.length();
    for (Transaction transaction : transactions)
    {
      if (stringBuilder.length() > preTransactionsStringBuilderLength)
      {
        stringBuilder.append(TRANSACTION_STRING_DELIMITER);
      }
      stringBuilder.append(TRANSACTION_STRING_HEADER);
      stringBuilder.append(transaction);
    }

    stringBuilder.append(RIGHT_STRING_BOUND);
    return stringBuilder.toString();
  }
}
