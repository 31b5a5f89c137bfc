package sellemex.typesg;

/**
 * Surface data of an implant.
 */
public class ImplantAttrib {
}
