package beltalio.instruments;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

import garrerex.DentalUnit;
import garrerex.ParameterInfo;

import beltalio.images.ImageRes;
import beltalio.instruments.Setting.SettingType;

/**
 * The view of the instrument at one position (slot): its name and the settings of its parameters,
 * framed in blue while it is the active instrument.
 */
public class Instrument extends JComponent
{
	/**
	 * The settings an instrument can have: a name, a type and parameter ids in the order Setting
	 * takes them (on/off first, then values). An instrument shows each whose first parameter it
	 * has, with those of the others it has.
	 */
	private static final Object[][] SETTINGS = {
		{ "Spray", SettingType.ON_OFF_W_N_VALUES, 17, 1, 2 },
		{ "Polishing spray", SettingType.ON_OFF_W_N_VALUES, 50, 48, 49 },
		{ "Chip blow", SettingType.ON_OFF_W_N_VALUES, 12, 3, 4 },
		{ "Light", SettingType.ON_OFF_W_N_VALUES, 14, 5 },
		{ "Power limit", SettingType.ON_OFF_W_N_VALUES, 13, 7 },
		{ "Speed limit", SettingType.ON_OFF_W_N_VALUES, 41, 40 },
		{ "Torque limit", SettingType.ON_OFF_W_N_VALUES, 27, 28, 60 },
		{ "Drive mode", SettingType.ON_OFF_W_N_VALUES, 47, 46 },
		{ "Curing time", SettingType.N_VALUES, 6 },
		{ "Power range", SettingType.N_VALUES, 58 },
		{ "Power range", SettingType.STR_VALUES, 59 },
		{ "Water disable", SettingType.ON_OFF, 10 },
		{ "Sterile spray", SettingType.ON_OFF, 11 },
		{ "Reverse", SettingType.ON_OFF, 15 },
		{ "Quick start", SettingType.ON_OFF, 16 },
		{ "Heater", SettingType.ON_OFF, 56 },
	};

	private final DentalUnit	m_unit;
	private final int			m_slot;
	private int					m_code;
	private boolean				m_active;
	private final TitledBorder	m_title;
	private final List<Setting>	m_settings	= new ArrayList<Setting>();

	public Instrument(DentalUnit unit, int code, int slot)
	{
		m_unit = unit;
		m_code = code;
		m_slot = slot;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(LEFT_ALIGNMENT);
		m_title = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2), "");
		setBorder(m_title);
		showTitle();
	}

	/**
	 * The instrument at this position is now the one with this code; its parameter values are read
	 * from the unit under the given index (history index or slot).
	 */
	public void parameterChanged(int code, int index)
	{
		if (code != m_code)
		{
			m_code = code;
			createSettings();
		}
		for (Setting setting : m_settings)
		{
			Integer[] params = setting.getParameters();
			for (int i = 0; i < params.length; i++)
			{
				setting.setParameter(i, m_unit.getInstrumentParameter(index, params[i]));
			}
		}
		revalidate();
		repaint();
	}

	private void createSettings()
	{
		for (Setting setting : m_settings)
		{
			remove(setting);
		}
		m_settings.clear();
		showTitle();
		Map<Integer, ParameterInfo> infos = m_unit.getInstrumentParameterList(m_code);
		if (infos == null)
		{
			return;
		}
		for (Object[] def : SETTINGS)
		{
			if (!infos.containsKey(def[2]))
			{
				continue;
			}
			List<Integer> params = new ArrayList<Integer>();
			for (int i = 2; i < def.length; i++)
			{
				if (infos.containsKey(def[i]))
				{
					params.add((Integer) def[i]);
				}
			}
			Setting setting = new Setting((String) def[0], ImageRes.BLANK, m_unit.getUnitType(), infos.get(def[2]),
					(SettingType) def[1], params.toArray(new Integer[0]));
			setting.setAlignmentX(LEFT_ALIGNMENT);
			setting.setVisible(true);
			m_settings.add(setting);
			add(setting);
		}
	}

	private void showTitle()
	{
		String name = m_code < 0 ? "-" : m_unit.getInstrumentName(m_code);
		m_title.setTitle(m_slot + ": " + name);
		m_title.setBorder(BorderFactory.createLineBorder(m_active ? Color.BLUE : Color.LIGHT_GRAY, 2));
		repaint();
	}

	/** At least as wide as a setting, so that the title shows without settings. */
	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		size.width = Math.max(size.width, 212);
		return size;
	}

	@Override
	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}

	/**
	 * The instrument at this position (slot) is now the active one; -1 for none.
	 */
	public void setActive(int pos)
	{
		m_active = (pos == m_slot);
		showTitle();
	}

	public boolean isActive()
	{
		return m_active;
	}

	public int getCode()
	{
		return m_code;
	}
}
