// Stands in for the Live2D framework: the view host a scene of models is shown in.
package util;

public interface Live2DHost {
}
