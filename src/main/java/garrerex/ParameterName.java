package garrerex;

/**
 * Names an instrument parameter in the deprecated DentalUnit.setInstrumentParameter.
 */
public interface ParameterName
{
}
