/*
 * Binds test variable names to expression values and renders them as text, with the map converted
 * for XML by JaxbVariableMapXmlAdapter. Equality and the hash depend only on the map, so two
 * transactions with the same pairs are equal however they were built. getValues hands out a
 * shallow copy, so callers cannot change the map through it.
 */
package ru.galrivex.retrascope.result.test;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.galrivex.fortress.expression.Node;
import ru.galrivex.fortress.expression.NodeOperation;
import ru.galrivex.fortress.expression.NodeValue;
import ru.galrivex.retrascope.result.testbench.jaxb.JaxbVariableMapXmlAdapter;

/**
 * The class {@link Transaction} contains combinations of test variables
 * (variable names mapped to their values).
 */
@XmlType(name = "transaction")
@XmlRootElement
public class Transaction
{

  private final static String LEFT_STRING_BOUND = "{";
  private final static String VARIABLE_STRING_DELIMITER = "; ";
  private final static String VARIABLE_NAME_VALUE_STRING_DELIMITER = " = ";
  private final static String RIGHT_STRING_BOUND = "}";

  @XmlElement
  @XmlJavaTypeAdapter( JaxbVariableMapXmlAdapter.class )
  private Map<String, Node> variables;

  public Transaction()
  {
    variables = new HashMap<String, Node>();
  }

  /**
   * Accepts any Node subtype, while the addVariable overloads take only NodeValue or
   * NodeOperation. The map is copied, so later changes to values do not show here.
   */
  public Transaction(Map<String, ? extends Node> values)
  {
    variables = new HashMap<String, Node>(values);
  }

  public Transaction(int size)
  {
    variables = new HashMap<String, Node>(size);
  }

  /**
   * A name already present has its old value replaced, since HashMap.put overwrites.
   */
  public void addVariable(String name, NodeValue value)
  {
    variables.put(name, value);
  }

  public void addVariable(String name, NodeOperation value)
  {
    variables.put(name, value);
  }

  /**
   * A null result means either that the name is absent or that it is bound to null;
   * containsVariable tells the two apart.
   */
  public Node getValue(String variableName)
  {
    return variables.get(variableName);
  }

  public Map<String, Node> getValues()
  {
    return new HashMap<String, Node>(variables);
  }

  public boolean containsVariable(String name)
  {
    return variables.containsKey(name);
  }

  public boolean isEmpty()
  {
    return variables.isEmpty();
  }

  @Override
  public int hashCode()
  {
    int prime = 31;

    // Depends only on the variable map, matching equals. A transaction held in a TestVector's HashSet
    // must not change afterwards, or the set can no longer find it.
    return (prime + variables.hashCode());
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Transaction))
      return false;
    final Transaction transactionToCompare = (Transaction) obj;
    return (variables.equals(transactionToCompare.variables));
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder(LEFT_STRING_BOUND);
    int initialStringBuilderLength = stringBuilder.length();

    for (String variableName : variables.keySet())
    {
      if (stringBuilder.length() > initialStringBuilderLength)
      {
        stringBuilder.append(VARIABLE_STRING_DELIMITER);
      }
      stringBuilder.append(variableName);
      stringBuilder.append(VARIABLE_NAME_VALUE_STRING_DELIMITER);
      Node variableValue = variables.get(variableName);
      // A NodeValue is printed through its getValue() result, and any other node, null included,
      // through string conversion, giving {name = value; ...} pairs in HashMap order.
      if (variableValue instanceof NodeValue)
      {
        stringBuilder.append(((NodeValue) variableValue)
            .getValue());
      } else
      {
        stringBuilder.append(variableValue);
      }

    }

    stringBuilder.append(RIGHT_STRING_BOUND);
    return stringBuilder.toString();
  }
}
