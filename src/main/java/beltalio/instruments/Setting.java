/*
 * A Swing component that shows a setting as an icon, a row with the name and a status text, and up
 * to two value bars. The constructor builds the layout and uses the SettingType and the codes in
 * the parameters array to pick each bar's range, units and label. Afterwards setParameter routes
 * incoming (index, value) updates to the on/off state, to a bar value, or to a text taken from the
 * ParameterInfo value names. Showing or hiding the bars changes a shared Dimension, which all
 * three size getters return. The component starts hidden, so the caller must make it visible.
 */
package beltalio.instruments;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import garrerex.ParameterInfo;

import beltalio.UITools;
import beltalio.images.ImageRes;
import beltalio.res.UIResource;

public class Setting extends JComponent
{
	/**
	 * Selects how setParameter reads indexes: ON_OFF uses index 0 as a 0/1 switch,
	 * ON_OFF_W_N_VALUES adds bar values at indexes 1 and 2, N_VALUES maps indexes 0 and 1 to the
	 * bars, and STR_VALUES turns the value into a name from ParameterInfo.
	 */
	public enum SettingType
	{
		ON_OFF(),
		ON_OFF_W_N_VALUES(),
		N_VALUES(),
		STR_VALUES(),
	};

	public enum ValuesType
	{
		N_VALUES(),
		STR_VALUES(),
		BOTH_VALUES(),
	};

	private static final Logger 	logger = Logger.getLogger(Setting.class);

	protected ImageIcon 			m_Icon;
	protected JLabel 				m_NameLabel;
	protected JPanel 				m_DataPanel;

	protected JLabel 				m_IconLabel;
	protected JLabel				m_TextLabel;

	protected ValueBar 				m_FirstBar;
	protected ValueBar 				m_SecondBar;

	/**
	 * The width stays fixed while m_Size.height switches between HEIGHT and the two bar heights as
	 * bars are added, shown or hidden.
	 */
	protected static final int 		MARGIN				= 2;
	protected static final int 		WIDTH 				= 200;
	protected static final int 		HEIGHT 				= 46;
	protected static final int 		HEIGHT_W_ONE_BAR 	= 49;
	protected static final int 		HEIGHT_W_TWO_BARS 	= 70;

	protected boolean 		m_On				= true;
	/**
	 * Codes at index 0 and 1 select special ranges, labels, texts and drive-mode handling, and a
	 * length above 2 adds a second bar.
	 */
	protected Integer[]		m_Parameters;
	/**
	 * This one instance is changed in place and handed out by the preferred, minimum and maximum
	 * size getters, so layout managers keep the component at exactly this size.
	 */
	protected Dimension     m_Size					= new Dimension(WIDTH, HEIGHT);

	protected ParameterInfo m_info;
	protected int			m_unitType;
	protected SettingType   m_type;

	/*
	 * Use parameters to comprise proper boundaries for bar-values.
	 */
	public Setting(String name, String iconFile, int unitType, ParameterInfo info, SettingType type, Integer... parameters)
	{
		
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setOpaque(false);
		
		// The component starts invisible; nothing in this class shows it again.
		this.setVisible(false);
		
		m_Parameters	= parameters;
		m_info			= info;
		m_type			= type;
		m_unitType		= unitType;

		/*
		 * Layout: icon on the left, on the right a row with the setting's
		 * name and text, followed by up to two value bars.
		 */

		// Panel to hold right part
		m_Icon 					=  UITools.loadIcon(ImageRes.class, iconFile);

		m_DataPanel				= UITools.createEmptyPanel(BoxLayout.Y_AXIS);
		m_NameLabel = new JLabel(name);
		
		m_NameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		m_IconLabel             = new JLabel(m_Icon);
		m_TextLabel 			= new JLabel();

		m_IconLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
		m_DataPanel.setAlignmentY(Component.CENTER_ALIGNMENT);

		m_DataPanel.setOpaque(false);
		m_NameLabel.setOpaque(false);

		m_IconLabel.setOpaque(false);
		m_TextLabel.setOpaque(false);

		JPanel temp = UITools.createEmptyPanel(BoxLayout.X_AXIS);

		temp.add(m_NameLabel);
		temp.add(Box.createHorizontalGlue());
		temp.add(m_TextLabel);
		temp.add(Box.createRigidArea(new Dimension(MARGIN, 0)));

		temp.setAlignmentX(Component.LEFT_ALIGNMENT);
		temp.setOpaque(false);

		m_DataPanel.add(temp);

		this.add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		this.add(m_IconLabel);
		this.add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		this.add(m_DataPanel);
		this.add(Box.createRigidArea(new Dimension(MARGIN, 0)));


		// These defaults (0..100, "%", no label) apply unless a code below overrides them; for
		// example, N_VALUES with parameters {6} gives a 0..255 bar in "s".
		int minVal = 0;
		int maxVal = 100;
		String units = "%";
		String label = "";

		if (type == SettingType.ON_OFF_W_N_VALUES || type == SettingType.N_VALUES)
		{
		    if (m_Parameters.length > 0 && m_Parameters[0] == 6)
		    {
		        maxVal = 255;
		        units = "s";
		    }
		    
        
			// The checks on m_Parameters[1] are separate ifs: code 40 gives 0..40000 in RPM, 46
			// gives 0..60, and 60 gives 0..50, each replacing the range set from index 0.
			if (m_Parameters.length > 1)
			{
				if (m_Parameters[1] == 1 ||
                    m_Parameters[1] == 3 ||
                    m_Parameters[1] == 48 )
				{
					label = UIResource.L_WATER;
				}

				if (m_Parameters[1] == 40)
				{
					maxVal = 40000;
					units = UIResource.L_RPM;
				}
				
				if (m_Parameters[1] == 46)
				{
					maxVal = 60;
					units = "1/10 s";
				}
				
				if (m_Parameters[1] == 60)
				{
					maxVal = 50;
					units = "Ncm";
				}
			}

            // The model starts at value 0 with extent 1 inside the chosen range.
            DefaultBoundedRangeModel model = new DefaultBoundedRangeModel(0, 1, minVal, maxVal);

            m_FirstBar = new ValueBar(model, label, units);

            m_DataPanel.add(Box.createRigidArea(new Dimension(0, 2)));
            m_DataPanel.add(m_FirstBar);

            m_Size.height = HEIGHT_W_ONE_BAR;
		}

		// The second bar depends only on the array length, not on the type, and reuses the range
		// and units chosen above; for ON_OFF or STR_VALUES that is the default 0..100 "%".
		if (m_Parameters.length > 2)
		{
			label 	= UIResource.L_AIR;
			
            DefaultBoundedRangeModel model = new DefaultBoundedRangeModel(0, 1, minVal, maxVal);

            m_SecondBar = new ValueBar(model, label, units);

            m_DataPanel.add(Box.createRigidArea(new Dimension(0, 2)));
            m_DataPanel.add(m_SecondBar);

            m_Size.height = HEIGHT_W_TWO_BARS;
		}

		// Only for unit type 3 with code 41 is the status text hidden for good.
		if(unitType == 3)
        {
		    if(m_Parameters.length >= 1 && m_Parameters[0] == 41)
		    {
		        m_TextLabel.setVisible(false);
		    }
        }
	}

	/**
	 * Returns -1 when no ParameterInfo was supplied.
	 */
	public int getParameterName()
	{
	    if (m_info != null)
	    {
	        return m_info.getParameterName();
	    }
	    
	    return -1;
	}
	
	/**
	 * Code 47 at index 0 takes precedence over the type, so every index-0 value goes to
	 * updateSpecialDriveMode; for the on/off types, index-0 values other than 0 or 1 change
	 * nothing.
	 */
	public void setParameter(int ind, int value)
	{
	    if (ind == 0 && m_Parameters.length > 0 && m_Parameters[0] == 47)
	    {
	        updateSpecialDriveMode(value);
	    }
	    else if (m_type == SettingType.ON_OFF)
        {
            if (ind == 0)
            {
                if (value == 0)
                {
                    setOn(false);
                    setValueBarsVisible(false);
                }
                else if (value == 1)
                {
                    setOn(true);
                    setValueBarsVisible(true);
                }
            }
        }
        else if (m_type == SettingType.ON_OFF_W_N_VALUES)
        {
            if (ind == 0)
            {
                if (value == 0)
                {
                    setOn(false);
                    setValueBarsVisible(false);
                }
                else if (value == 1)
                {
                    setOn(true);
                    setValueBarsVisible(true);
                }
            }
            else if (ind == 1)
            {
                m_FirstBar.setValue(value);
            }
            else if (ind == 2)
            {
                m_SecondBar.setValue(value);
            }
        }
        else if (m_type == SettingType.N_VALUES)
        {
            if (ind == 0)
            {
                m_FirstBar.setValue(value);
            }
            else if (ind == 1 && m_SecondBar != null)
            {
                m_SecondBar.setValue(value);
            }
        }
        else if (m_type == SettingType.STR_VALUES)
        {
            if (m_info == null)
            {
                logger.warn("Setting: Error updating String-setting, no parameterInfo available!");
                return;
            }
            
            String[] strValues = m_info.getValueNames();
            
            String label = "";
            // A value outside the name array yields an empty text; with three names, value 3
            // clears the label.
            if (value >= 0 && value < strValues.length)
            {
                label = strValues[value];
            }
            
            m_TextLabel.setText(label);
        }
	}
	
	/**
	 * Shows the value's name, and shows the bars only for unit types 1 and 2 with value 2; an
	 * out-of-range value shows "<unknown>" and hides the bars.
	 */
	protected void updateSpecialDriveMode(int value) 
	{
	    if (m_info == null)
        {
            logger.warn("Setting: Error updating DriveMode-setting, no parameterInfo available!");
            return;
        }
        
        String[] strValues = m_info.getValueNames();
        
       
        if (value >= 0 && value < strValues.length)
        {
            String label = strValues[value];
            
            m_TextLabel.setText(label);
            
            if(m_unitType == 1 || m_unitType == 2)
            {
                if(value == 2)
                {
                    setValueBarsVisible(true);
                }
                else
                {
                    setValueBarsVisible(false);
                }
            }
            else
            {
                setValueBarsVisible(false);
            }
        }
        else
        {
            logger.warn("Setting: Error updating DriveMode-setting, Value out of range: " + value);
            m_TextLabel.setText("<unknown>");
            setValueBarsVisible(false);
        }
	}

    public ImageIcon getIcon()
	{
		return m_Icon;
	}

	/**
	 * Only the field changes; m_IconLabel keeps the icon it was built with.
	 */
	public void setIcon (ImageIcon icon)
	{
		m_Icon = icon;
	}

	public boolean isOn()
	{
		return m_On;
	}

	/**
	 * The status text depends on code index 0: 12 adds an "AUTO " prefix, 44 clears the text in
	 * both states, and any other code shows the plain on/off label.
	 */
	public void setOn(boolean on)
	{
		this.m_On = on;
		
		// Special case to show AUTO-ON/OFF text
		if (m_Parameters.length > 0 && m_Parameters[0] == 12)
		{
		    m_TextLabel.setText(m_On ? "AUTO " + UIResource.L_ON : "AUTO " + UIResource.L_OFF);
		}
		else if (m_Parameters.length > 0 && m_Parameters[0] == 44)
        {
            m_TextLabel.setText(m_On ? "" : "");
        }
        else
        {
            m_TextLabel.setText(m_On ? UIResource.L_ON : UIResource.L_OFF);
        }
	}

	/**
	 * The second bar is checked last, so with two bars a shown state ends at HEIGHT_W_TWO_BARS and
	 * a hidden state at HEIGHT.
	 */
	public void setValueBarsVisible(boolean bar)
	{
		if (m_FirstBar != null)
		{
			m_FirstBar.setVisible(bar);

			if (bar)
			{
				m_Size.height = HEIGHT_W_ONE_BAR;
			}
			else
			{
				m_Size.height = HEIGHT;
			}
		}
		
		if (m_SecondBar != null)
		{
			m_SecondBar.setVisible(bar);

			if (bar)
			{
				m_Size.height = HEIGHT_W_TWO_BARS;
			}
			else
			{
				m_Size.height = HEIGHT;
			}
		}
	}

	/**
	 * Returns the stored array itself, so changes by the caller alter how later updates are
	 * handled.
	 */
	public Integer[] getParameters()
	{
		return m_Parameters;
	}

	@Override
	public Dimension getPreferredSize()
	{
		return m_Size;
	}

	@Override
	public Dimension getMaximumSize()
	{
		return m_Size;
	}

	@Override
	public Dimension getMinimumSize()
	{
		return m_Size;
	}
}
