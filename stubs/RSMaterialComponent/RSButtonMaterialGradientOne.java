// Stand-in for the RSMaterialComponent Swing library's gradient button, which Maven Central does
// not serve: a plain JButton, so the windows and ProductosController can use the same type.
package RSMaterialComponent;

public class RSButtonMaterialGradientOne extends javax.swing.JButton {

    public RSButtonMaterialGradientOne(String text) {
        super(text);
    }
}
