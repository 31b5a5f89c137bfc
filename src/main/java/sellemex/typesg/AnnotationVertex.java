package sellemex.typesg;

/**
 * A vertex of an annotation.
 */
public class AnnotationVertex {
}
