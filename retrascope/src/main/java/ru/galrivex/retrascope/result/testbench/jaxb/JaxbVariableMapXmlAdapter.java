package ru.galrivex.retrascope.result.testbench.jaxb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.galrivex.fortress.expression.Node;

/**
 * Writes the variables of a transaction as a list of {@code <variable name="...">value</variable>}
 * elements. Values are printed; reading them back is not supported.
 */
public final class JaxbVariableMapXmlAdapter
        extends XmlAdapter<JaxbVariableMapXmlAdapter.Variables, Map<String, Node>> {

    /**
     * The printed form of a variable map.
     */
    public static final class Variables {
        @XmlElement(name = "variable")
        public List<Variable> variables = new ArrayList<>();
    }

    /**
     * One printed variable.
     */
    public static final class Variable {
        @XmlAttribute
        public String name;
        @XmlValue
        public String value;
    }

    @Override
    public Variables marshal(final Map<String, Node> map) {
        final Variables variables = new Variables();
        // Elements follow the map's iteration order, which is not fixed for a HashMap.
        for (final Map.Entry<String, Node> entry : map.entrySet()) {
            final Variable variable = new Variable();
            variable.name = entry.getKey();
            // String.valueOf turns a null node into the text "null" instead of failing. For
            // example, a mapped to null gives <variable name="a">null</variable>.
            variable.value = String.valueOf(entry.getValue());
            variables.variables.add(variable);
        }
        return variables;
    }

    @Override
    public Map<String, Node> unmarshal(final Variables variables) {
        // Any attempt to unmarshal a transaction ends with this exception.
        throw new UnsupportedOperationException("Variable values cannot be read back from XML");
    }
}
