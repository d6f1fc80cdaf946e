/*
 * Groups the test vectors that share one event list into a sequence, and renders it for XML
 * binding and as text. The event list is held by reference. The vector list is owned: the copying
 * constructor and getVectors both make new lists, so neither side can change the other's list,
 * though the TestVector objects are shared. Equality and the hash combine the events with the
 * vectors in order, and toString nests each vector's own text.
 */
package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;
import ru.galrivex.retrascope.model.basis.EventList;

/**
 * The class {@link Sequence} describes the set of vectors
 * triggered by the same set of events.
 * 
 * If some vectors occur on different events then they should
 * compose different sequences.
 * 
 * @see TestVector
 * @see EventList
 */
@XmlType(propOrder = { "events", "vectors" }, name = "sequence")
@XmlRootElement
public class Sequence extends Entity
{
  public static final String ENTITY_TYPE_ID = "sequence".intern();

  private final static String LEFT_STRING_BOUND = "{";
  private final static String EVENTS_STRING_HEADER = "events: ";
  private final static String EVENTS_STRING_DELIMITER = "; ";
  private final static String VECTOR_STRING_HEADER = "vector: ";
  private final static String VECTOR_STRING_DELIMITER = "; ";
  private final static String RIGHT_STRING_BOUND = "}";

  @XmlElement
  private EventList events;
  // Each list item becomes its own vector element; list order is vector order, and duplicates are
  // kept.
  @XmlElement(name = "vector")
  private List<TestVector> vectors;

  public Sequence()
  {
    super(EntityType.get(ENTITY_TYPE_ID));

    events = new EventList();
    vectors = new ArrayList<TestVector>();
  }

  // capacity only presizes the list, so the sequence still starts with no vectors; a negative
  // value makes ArrayList throw IllegalArgumentException.
  public Sequence(int capacity)
  {
    super(EntityType.get(ENTITY_TYPE_ID));

    events = new EventList();
    vectors = new ArrayList<TestVector>(capacity);
  }

  // eventList is stored as given, not copied, so later changes to it show here; vectors is copied
  // shallowly, so later adds to the caller's list do not.
  public Sequence(EventList eventList, List<TestVector> vectors)
  {
    super(EntityType.get(ENTITY_TYPE_ID));

    events = eventList;
    this.vectors = new ArrayList<TestVector>(vectors);
  }

  public void addVector(TestVector vector)
  {
    vectors.add(vector);
  }
  
  public void addVectors(List<TestVector> vectors)
  {
    this.vectors.addAll(vectors);
  }

  // vectorIndex must lie in 0 to getLength() - 1, or the list throws IndexOutOfBoundsException.
  public TestVector getVector(int vectorIndex)
  {
    return vectors.get(vectorIndex);
  }

  public List<TestVector> getVectors()
  {
    // A copy: adding to or removing from it leaves this sequence unchanged, though the TestVector
    // objects are the same.
    return new ArrayList<TestVector>(vectors);
  }

  public EventList getEventList()
  {
    return events;
  }

  public int getLength()
  {
    return vectors.size();
  }
  
  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((events == null) ? 0 : events.hashCode());
    result = prime * result + ((vectors == null) ? 0 : vectors.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Sequence))
      return false;
    final Sequence sequenceToCompare = (Sequence) obj;
    return (events.equals(sequenceToCompare.events) &&
            vectors.equals(sequenceToCompare.vectors));
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder(LEFT_STRING_BOUND);

    stringBuilder.append(EVENTS_STRING_HEADER);
    stringBuilder.append(events);
    stringBuilder.append(EVENTS_STRING_DELIMITER);

    // Marks where the vector text starts, so only later vectors get a delimiter: vectors V1 and V2
    // give {events: E; vector: V1; vector: V2}, and no vectors give {events: E; }.
    int preVectorsStringBuilderLength = stringBuilder.length();
    for (TestVector vector : vectors)
    {
      if (stringBuilder.length() > preVectorsStringBuilderLength)
      {
        stringBuilder.append(VECTOR_STRING_DELIMITER);
      }
      stringBuilder.append(VECTOR_STRING_HEADER);
      stringBuilder.append(vector);
    }

    stringBuilder.append(RIGHT_STRING_BOUND);
    return stringBuilder.toString();
  }
}
