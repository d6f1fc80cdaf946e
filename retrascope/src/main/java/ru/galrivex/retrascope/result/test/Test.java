/*
 * Holds the ordered list of sequences that make up one test, with XML binding and a text form.
 * Lists passed in or handed out are shallow copies, so the held list changes only through
 * addSequence, addSequences and add. Merging through add appends another test's sequences after
 * this test's own.
 */
package ru.galrivex.retrascope.result.test;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import ru.galrivex.retrascope.basis.Entity;
import ru.galrivex.retrascope.basis.EntityType;

@XmlType(name = "test")
@XmlRootElement
public class Test extends Entity
{
  public final static String ENTITY_TYPE_ID = "test".intern();

  private final static String LEFT_STRING_BOUND = "{";
  private final static String SEQUENCE_STRING_HEADER = "sequence: ";
  private final static String SEQUENCE_STRING_DELIMITER = "; ";
  private final static String RIGHT_STRING_BOUND = "}";

  /**
   * Each sequence is bound as a testSequence element, in list order.
   */
  @XmlElement(name = "testSequence")
  private List<Sequence> sequences;

  public Test()
  {
    super(EntityType.get(ENTITY_TYPE_ID));
    sequences = new ArrayList<Sequence>();
  }

  public Test(List<Sequence> sequences)
  {
    super(EntityType.get(ENTITY_TYPE_ID));
    this.sequences = new ArrayList<Sequence>(sequences);
  }

  // ---> GETTERS/SETTER

  public void addSequence(Sequence sequence)
  {
    sequences.add(sequence);
  }

  public void addSequences(List<Sequence> sequences)
  {
    this.sequences.addAll(sequences);
  }

  public List<Sequence> getSequences()
  {
    return new ArrayList<Sequence>(sequences);
  }

  public int getSequencesAmount()
  {
    return sequences.size();
  }

  /**
   * Copies the other test's list before appending, so adding a test to itself doubles its
   * sequences (two become four) without a concurrent modification. An entity that is not a Test is
   * rejected with IllegalArgumentException.
   */
  @Override
  public void add(Entity entity)
  {
    if (entity instanceof Test)
    {
      sequences.addAll(((Test) entity).getSequences());
    } else
    {
      throw new IllegalArgumentException("Unsupported entity type: " + entity.getClass().getSimpleName());
    }
  }

  // <--- GETTERS/SETTER

  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((sequences == null) ? 0 : sequences.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof Test))
      return false;
    final Test testToCompare = (Test) obj;
    return sequences.equals(testToCompare.sequences);
  }

  @Override
  public String toString()
  {
    StringBuilder stringBuilder = new StringBuilder(LEFT_STRING_BOUND);
    // Equals 1, the length of the opening brace, so any growth means a sequence is already written
    // and the delimiter goes only between sequences: {sequence: S1; sequence: S2}, or {} when
    // empty.
    int initialStringBuilderLength = stringBuilder.length();

    for (Sequence sequence : sequences)
    {
      if (stringBuilder.length() > initialStringBuilderLength)
      {
        stringBuilder.append(SEQUENCE_STRING_DELIMITER);
      }
      stringBuilder.append(SEQUENCE_STRING_HEADER);
      stringBuilder.append(sequence);
    }

    stringBuilder.append(RIGHT_STRING_BOUND);
    return stringBuilder.toString();
  }
}
