/*
 * Holds metadata for one settings parameter in one of two forms: a continuous range with minimum,
 * maximum and unit (type 2), or an enumeration of value names paired with int values (type 1). The
 * constructor used fixes the form for the object's lifetime. Getters belonging to the other form
 * throw IllegalArgumentException, so callers must know which form was built before reading range
 * or enumeration data.
 */
package garrerex;

import java.io.Serializable;

/**
 * Parameter info object holds information about parameter name
 * and possible values or minimum, maximum and unit of the parameter
 * depending if it uses enumerations or minimum, maximum and unit.
 *
 */
public class ParameterInfo implements Serializable {
    /**
     * 1 for enumeration, 2 for continuous range; set only by the constructors and checked by every
     * form-specific getter.
     */
    private int m_ParameterType;
    private int m_Min;
    private int m_Max;
    private String m_Unit;
    private String[] m_ValueNames;
    private boolean m_IsInstrumentParameter;
    private int m_ParameterName;
    private int[] m_Values;

    public ParameterInfo(int name, boolean isInstParam, String userName, int min, int max, String unit) {
        m_ParameterName = name;
        m_IsInstrumentParameter = isInstParam;

        // continuous value type
        m_ParameterType = 2;
        m_Min = min;
        m_Max = max;
        m_Unit = unit;
    }

    public ParameterInfo(int name, boolean isInstParam, String userName, String[] valueNames) {
        this(name, isInstParam, userName, valueNames, null);
    }

    /**
     * Without explicit values, each name maps to its index: names {"Off", "On", "Auto"} give
     * values {0, 1, 2}. A null valueNames throws NullPointerException here.
     */
    public ParameterInfo(int name, boolean isInstParam, String userName, String[] valueNames, int[] values) {
        if (values == null){
            int n = valueNames.length;
            values = new int[n];
            for (int i = 0; i < n; i++){
                values[i] = i;
            }
            m_Values = values;
        } else {
            m_Values = values;
        }

        // The defaulted array always matches in length, so this check can fail only for
        // caller-supplied values.
        if (valueNames.length != values.length){
            throw new IllegalArgumentException("Value names and values arrays have different lengths in the constructor parameters.");
        }
        m_ParameterName = name;
        m_IsInstrumentParameter = isInstParam;

        // enumeration value type
        m_ParameterType = 1;
        m_ValueNames = valueNames;
    }

    public int getMin() {
        if (m_ParameterType != 2)
            throw new IllegalArgumentException("Wrong parameter type."); 

        return m_Min;
    }

    public int getMax() {
        if (m_ParameterType != 2)
            throw new IllegalArgumentException("Wrong parameter type."); 

        return m_Max;
    }

    public String getUnit() {
        if (m_ParameterType != 2)
            throw new IllegalArgumentException("Wrong parameter type."); 
        
        return m_Unit;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are visible in this object.
     */
    public String[] getValueNames() {
        if (m_ParameterType != 1)
            throw new IllegalArgumentException("Wrong parameter type."); 

        return m_ValueNames;
    }

    public int[] getValues() {
        if (m_ParameterType != 1)
            throw new IllegalArgumentException("Wrong parameter type.");

        return m_Values;
    }

    public boolean isInstrumentParameter() {
        return m_IsInstrumentParameter;
    }

    public int getParameterName() {
        return m_ParameterName;
    }
}
