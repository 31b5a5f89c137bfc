/*
 * Builds the Swing views for a Sovereign dental unit (chair, instrument tray, one panel per
 * console slot and a control panel) and keeps them in step with the unit through an event
 * listener. The constructor stores the unit and takes its main instrument console. createUI must
 * then be called: it stores the frame and configuration, builds the components, then registers
 * GarrerexListener and asks the unit to post update events. Each event either sets a chair or tray
 * value directly or makes the UI read further parameters from the unit and push them to the views.
 */
package beltalio;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.InstrumentConsole;

import fenririo.Sovereign;

import beltalio.chair.SovereignChair;
import beltalio.controlpanel.GuiPlaceholderPanel;
import beltalio.instruments.Instrument;
import beltalio.instruments.InstrumentSovereign;
import beltalio.instruments.InstrumentTraySovereign;
import beltalio.plangui.LaunchDataGui2;
import beltalio.plangui.PlanGuiMsgBroker;

public class SovereignUI extends AbstractUI {
    private static final Logger logger = Logger.getLogger(SovereignUI.class);
    
	//
	// UI components
	//
	JPanel m_instrPanel;
	/**
	 * Held only to be handed to the control panel built in getControlPanelUI.
	 */
	PlanGuiMsgBroker m_msgBroker;
	SovereignChair m_Chair;
	InstrumentTraySovereign m_instrTray;
    /**
     * Supplies the slot ids and per-slot instrument codes, both when the panels are built and on
     * every parameter update.
     */
    InstrumentConsole m_doctorConsole = null;
	public SovereignUI(Sovereign motherboard, PlanGuiMsgBroker msgBroker) {
		
		this.m_GarrerexUnit = motherboard;
		this.m_msgBroker = msgBroker;
        m_doctorConsole = motherboard.getMainInstrConsole();
	}

	public void createUI(UIConfiguration config, JFrame parentFrame) {
		m_parentFrame = parentFrame;
		this.setConfiguration(config);
		
		this.createComponents();
		// The listener is added only after createComponents, so the update events posted next find
		// m_Chair, m_instrTray and m_instruments already built.
		this.m_GarrerexUnit.addEventListener(new GarrerexListener());
		this.m_GarrerexUnit.postUpdateEvents();
	}
	
	private void createComponents() {
		// create template of constant UI components:
        m_InstrCount = m_doctorConsole.getSlotCount();
		m_instrPanel = createInstruments();
		
		this.m_Chair = new SovereignChair();
		// The tray shares the same console that the slot panels were built from.
		this.m_instrTray = new InstrumentTraySovereign(m_doctorConsole);
	}
	
	// override the super class method to create panels in a single column
	protected JPanel createInstruments () {
		m_instruments = new Hashtable<Integer, Instrument>();
		JPanel panelInstrParams = UITools.createEmptyPanel(BoxLayout.Y_AXIS);
		
		boolean addFiller = false;
        int[] ids = m_doctorConsole.getSlotIds();
        for (int i=0; i<ids.length; i++) {
            // Only slots from the third one on get a filler; with four slots the flags are false,
            // false, true, true.
            addFiller = (i>1);
            addInstrument(panelInstrParams,ids[i],addFiller);
        }
		
		panelInstrParams.setBorder(BorderFactory.createEtchedBorder());
		panelInstrParams.setVisible( true );
		return panelInstrParams;
	}
	
	protected Instrument createInstrument(DentalUnit board, int code, int slot) {
		return new InstrumentSovereign(board, code, slot);
	}

	public JComponent getChairUI() {
		return m_Chair;
	}

	public JComponent getInstrConsoleUI() {
		return m_instrTray;
	}

	public JComponent getInstrParamsUI() {
		return m_instrPanel;
	}


	/**
	 * Every call builds a new LaunchDataGui2 and placeholder panel and launches its GUI, so each
	 * caller gets a fresh panel.
	 */
	public JComponent getControlPanelUI() {
		LaunchDataGui2 guiData = new LaunchDataGui2(
				m_GarrerexUnit.getFirmwareVersion(),
				m_UIConfig);
		GuiPlaceholderPanel launchPanel = new GuiPlaceholderPanel(
						m_parentFrame, m_msgBroker, m_GarrerexUnit, 
						m_UIConfig, guiData);
        launchPanel.launchGui();
		return launchPanel;
	}

	public JComponent getControlPanelExtensionUI() {
		return null;
	}
	
	public void setConfiguration(UIConfiguration config) {
		m_UIConfig = config;
		// A null config is replaced by a default one, so m_UIConfig is never null after this
		// method.
		if (m_UIConfig == null)
			m_UIConfig = new UIConfiguration();
	}


	/**
	 * For each console slot, reads the slot's current instrument code and passes it to the
	 * Instrument stored under that slot id. It returns early if the panels are not built yet or if
	 * there is no unit or console.
	 */
	protected void updateInstrumentParams() {
		if (this.m_instruments == null)
			return;
		if (this.m_GarrerexUnit == null)
			return;
        
        if (m_doctorConsole == null) {
            logger.warn("SovereignUI: updateInstrumentParams: internal error, no instr console!");
            return;
        }
        int[] slots = m_doctorConsole.getSlotIds();
        for (int i=0; i<slots.length; i++) {
            int slotId = slots[i];
            int code = m_doctorConsole.getInstrCodeForSlot(slotId);
            Instrument instr = m_instruments.get(slotId);
            instr.parameterChanged(code,slotId);
        }
	}
	
	private void updateSwivels() {
		if (this.m_GarrerexUnit == null)
			return;
		// Parameters 52 and 53 are divided by 10, so a raw 125 becomes an angle of 12.5.
		int nValue = this.m_GarrerexUnit.getParameter(52);
		this.m_Chair.setBaseSwivelAngle(nValue / 10.);
		nValue = this.m_GarrerexUnit.getParameter(53);
		this.m_Chair.setChairSwivelAngle(nValue / 10.);
	}
	
	private void updateCuspidor() {
		if (this.m_GarrerexUnit == null)
			return;
		// Unlike the swivel values, parameter 54 is passed to the chair unscaled.
		int nValue = this.m_GarrerexUnit.getParameter(54);
		this.m_Chair.setBowlAngle(nValue);
	}

	class GarrerexListener implements DentalUnitEventListener {

		 public void eventReceived(DentalUnitEvent event) {
			 DentalUnitEvent.Types eType = event.getType();
			 switch (eType) {
			 case CHAIR_SEAT_HEIGHT:
				 m_Chair.setSeatHeight(event.getValue());
				 break;

			 case CHAIR_BACKREST_ANGLE:
				 // Backrest and legrest values are divided by 10 (350 becomes 35.0), while seat
				 // height and backrest length are passed on raw.
				 m_Chair.setBackrestAngle(event.getValue() / 10.);
				 break;
			 case OPLIGHT_LEVEL_CHANGED:
				 m_Chair.setOperationLightLevel(event.getValue());
				 break;
			 case SYRINGE_ACTIVE_CHANGED:
				 m_instrTray.setSyringe(event.getValue());
				 break;
			 case CHAIR_HEADREST_POSITION:
				 // The headrest position is read from the unit rather than taken from the event
				 // value.
				 m_Chair.setHeadrestJointPosition(m_GarrerexUnit.getHeadrestJointPosition());
				 break;
			 case CHAIR_LEGREST_ANGLE:
				 m_Chair.setLegrestAngle(event.getValue() / 10.);
				 break;
			 case SUCTION_CHANGED:
				 // Any nonzero value turns suction on.
				 m_Chair.setSuction(event.getValue() != 0);
				 break;
			 case WC_OPERATION_STATUS_CHANGED:
				 m_Chair.setFlushStatus(event.getValue());
				 break;
			 case ACTIVE_INSTR_POS_CHANGED:
				 // Every Instrument receives the same new active position, as does the tray.
				 int instrpos = event.getValue();
				 m_instrTray.setActiveInstrument(instrpos);
				 Collection<Instrument> curInstruments = m_instruments.values();
		 		 for (Iterator<Instrument> it = curInstruments.iterator(); it.hasNext();)
		 		 {
		 			 Instrument instr = it.next();
		 			 instr.setActive(instrpos);
		 		 }
		 		 break;
			 case INST_PARAM_CHANGED_FOR_POSITION:
				 updateInstrumentParams();
				 break;
			 case SWIVELS_CHANGED:
				 updateSwivels();
				 break;
			 case CUSPIDOR_STATE_CHANGED:
				 updateCuspidor();
				 break;
			// Event types without a case are ignored; this last case needs no break.
			case CHAIR_BACKREST_LENGTH:
				m_Chair.setBackrestLength(event.getValue());
			 }
		 }
	 }
}
