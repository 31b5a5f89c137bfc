/*
 * Pairs one annotation with the vertex list given to the constructor; the list is held and handed
 * back as is, with no copy, and may be null.
 */
package sellemex.types;

import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;

/**
 * An annotation with its vertices; vertices may be null.
 */
public class CAnnotation {
	private Annotation m_Annotation;
	private LinkedList<AnnotationVertex> m_Vertices;

	public CAnnotation(Annotation annotation, LinkedList<AnnotationVertex> vertices) {
		m_Annotation = annotation;
		m_Vertices = vertices;
	}

	public Annotation getAnnotation() {
		return m_Annotation;
	}

	public LinkedList<AnnotationVertex> getVertices() {
		return m_Vertices;
	}
}
