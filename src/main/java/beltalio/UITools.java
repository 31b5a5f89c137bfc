package beltalio;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Static helpers for Swing layout, icon loading and resource file lookup; not instantiable.
 */
public class UITools {
    public final static short DEFAULT_SPACING = 2;
    public final static short DEFAULT_SEPARATOR = 14;

    /**
     * Keywords for layout directions
     * the following are used in the UI implementations to select how to adjust larger components.
     */
    public static final short LWIDTH = 1;
    public static final short LHEIGHT = 2;
    /**
     * makeSameSize compares these by equality, not as bit flags, so only 1, 2 or 4 has an effect
     * and 3 changes nothing.
     */
    public static final short LBOTH = 4;
    
    private UITools() {}
    
    public final static JPanel createEmptyPanel(int nAxis) {
    		JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, nAxis));
            // Left/top alignment so nested panels line up when placed inside another BoxLayout.
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            panel.setAlignmentY(Component.TOP_ALIGNMENT);
            return panel;
    }
    
    public static Component createFillerX() {
        return Box.createRigidArea(new Dimension(DEFAULT_SPACING,0));
    }
    
    public static Component createFillerY() {
        return Box.createRigidArea(new Dimension(0,DEFAULT_SPACING));
    }

    // icon cache keyed by class name and resource name
    private static Hashtable<String,ImageIcon> m_IconHash = new Hashtable<String,ImageIcon>();
    public static ImageIcon loadIcon(Class clss, String name) {
    		ImageIcon ii;
    		// Cache key is the class name plus the resource name, so equal names under different
    		// classes stay separate.
    		String hashname = clss.getName() + "." + name;
    		ii = m_IconHash.get(hashname);
    		if (ii != null) return ii;
        // Resolved relative to the class's package unless the name starts with "/".
        URL url = clss.getResource(name);
        if (url == null)
            return null;
        Image i = Toolkit.getDefaultToolkit().getImage(url);
        ii = new ImageIcon(i);
        m_IconHash.put(hashname, ii);
        return ii;
    }
    


	/**
	 * resizes multiple components to have the same dimensions.
	 * @param components	the components to adjust
	 * @param adjust	1 - width of each component should be the same
	 * 					2 - height
	 * 					4 - both height and width
	 */
	public static void makeSameSize(JComponent[] components, short adjust)
    {
        // With LWIDTH, preferred sizes 80x20 and 120x30 become 120x20 and 120x30.
        Dimension dmax = getMaxDimension(components);
		Dimension dim = new Dimension();
		
        // adjust components
        for (int n = 0; n < components.length; n++) {
            if (components[n] != null) {
				// get the preferred size for this component
				dim = components[n].getPreferredSize();
				// modify for height/width adjustment
				if (adjust == LWIDTH || adjust == LBOTH)
					dim.width = dmax.width;
				if (adjust == LHEIGHT || adjust == LBOTH)
					dim.height = dmax.height;
				// set new size
				components[n].setPreferredSize(dim);
				// Minimum and maximum are pinned too, so layout managers cannot stretch or shrink
				// the components back.
				components[n].setMinimumSize(dim);
				components[n].setMaximumSize(dim);
				components[n].setSize(dim);
            }
        }
    }
    
    private static Dimension getMaxDimension(JComponent[] components) {
        // find largest component
        Dimension dim = new Dimension();
        // Null entries are skipped; an empty or all-null array gives 0x0.
        Dimension dmax = new Dimension(0,0);
        for (int n = 0; n < components.length; n++) {
            // make sure the component is not null
            if (components[n] != null)
            {
				// get the preferred size for this component
                dim = components[n].getPreferredSize();
				// compare to largest
				dmax.width = Math.max(dim.width, dmax.width);
				dmax.height = Math.max(dim.height, dmax.height);
            }
		}
		return dmax;	
	}
	
	
	public static File findResourceFile(String fileToLookFor, String basePath) {
		String newBasePath = basePath;
        // basePath must not be null. For base "conf" and file "a.xml", "conf/a.xml" is tried
        // first, then "conf/../a.xml".
        if (! (newBasePath.endsWith("/") || newBasePath.endsWith("\\")))
        	newBasePath += File.separator;
        // first look for file in base directory
        String temppath = newBasePath + fileToLookFor;
        File file = new File(temppath);
        if (!file.exists())
        	file = null;
        if (file != null)
        	return file;
        // look for file in parent dir:
        temppath = newBasePath + ".." + File.separator + fileToLookFor;
        file = new File(temppath);
        if (!file.exists())
        	file = null;
        // Null when the file exists in neither place.
        return file;
	}
}
