package beltalio;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;

import garrerex.DentalUnit;
import garrerex.DentalUnitEvent;
import garrerex.DentalUnitEventListener;
import garrerex.GARREREX;

import beltalio.chair.AbstractChair;
import beltalio.chair.Chair;
import beltalio.chair.Simulation;
import beltalio.controlpanel.AbstractControlPanel;
import beltalio.controlpanel.CP3;
import beltalio.controlpanel.ControlPanelCP2;
import beltalio.controlpanel.ControlPanelExtensionI;
import beltalio.controlpanel.ControlPanelExtensionU;
import beltalio.controlpanel.ControlPanelI;
import beltalio.controlpanel.ControlPanelIP;
import beltalio.controlpanel.ControlPanelU;
import beltalio.instruments.Instrument;
import beltalio.instruments.InstrumentTray;
import beltalio.res.UIResource;

/**
 * Compact Dental Unit UI.
 */

public class CompactUI extends AbstractUI {

  
  /** Time duration for showing help messages (in milliseconds) **/
  private static final int HELP_VISIBLE_TIME = 7 * 1000;
  
  
  /** Message types, these are used as keys in error log **/
  private static final Integer SERVICEMODE_KEY = new Integer(-1);
  /**
   * Diagnostic codes share this map as keys, so these keys must not clash with stored diagnostic
   * codes; an asserted code 0 is never stored, which keeps HELP_KEY apart.
   */
  private static final Integer HELP_KEY = new Integer(0);
  private static final Integer SETTINGS_TRANSFER_KEY = new Integer(-2);
 
  
  
  
  /** UI components **/
  /** Chair: seat, backrest, legrest, headrest, operation light, suction, flush status */
  private AbstractChair         m_Chair;
  
  //** Control Panel for the keypad type, null for CP3 */ 
  private AbstractControlPanel  m_ControlPanel;
  
  //** Control Panel extension panel */
  private AbstractControlPanel  m_ControlPanelExtension;

  //** Instrument tray: timer, power and speed levels, syringe */
  private InstrumentTray        m_InstrumentTray;
  
  /** Error and help messages */
  private JEditorPane           m_ErrorHelpMessages;

  /** Touch screen control panel */
  private CP3                   m_CP3;
  
  //Panel components
  
  /** Panel controls for control panel extension. */
  private JPanel                m_panelCtrlPanelExt;
  
  /** Panel controls for Instruments */
  private JPanel                m_panelInstrParams;
  /** Panel controls for error and help messages. */
  private JPanel                m_panelErrorLog;
  
  /** Current error and help messages */
  private Map<Integer, String>    m_Messages;   // hash map containing all current messages
  
  /** Timer for temporary help messages */
  private Timer                 m_HelpTimer; 
  
  
  
  public CompactUI(DentalUnit unit) {
    super();
    
    // Only the unit is stored here; no component exists until createUI, and the getters return
    // null before then.
    m_GarrerexUnit = unit;
   
  }
  
  

  /**
   * Create UI.
   *  
   */  
  public void createUI(UIConfiguration config, JFrame parentFrame) {
    m_parentFrame = parentFrame;
    // Components are built here before the listener is added, because the event handler uses
    // m_Chair, m_InstrumentTray and the control panels without null checks.
    setConfiguration(config);
    
    // register listener after creating UI
    m_GarrerexUnit.addEventListener(new GarrerexListener());
    
    // update all current GARREREX data to the UI components
    m_GarrerexUnit.postUpdateEvents();
  }

  /*
   * Get control panel type from the PMU.
   */
  private int getKeyPadType() {
    // Without a PMU configuration keypad type 3 is used, which builds ControlPanelI with a Chair.
    int keypadType = 3;

    Map<Integer,Integer> config = m_GarrerexUnit.getConfiguration();
    if (config != null) {
      keypadType = config.get (3);
    }
    
    return keypadType;
  }
  
  
  /**
   * Update existing UI configuration.
   *  
   */  
  public void setConfiguration(UIConfiguration config) {
    m_UIConfig = config;
    if (m_UIConfig == null) {
      m_UIConfig = new UIConfiguration();
    }
  
    updateConfigurationToComponents();
    
    // update all current GARREREX data to the UI components
    m_GarrerexUnit.postUpdateEvents();
  }
  
  
  /*
   * Update current UI components after changing configuration.
   */
  private void updateConfigurationToComponents() {
    // Every configuration change rebuilds all components, so user rights are applied again to the
    // new extension panel.
    createComponents(getKeyPadType());
  
    setControlPanelUserRights(m_userRights);

    
  }

  
  /**
   * Returns UI component for Chair.
   */
  public JComponent getChairUI() {
    return m_Chair;
  }


  /**
   * Get UI component for Instrument Console.
   */
  public JComponent getInstrConsoleUI() {
    return m_InstrumentTray;
  }


  /**
   * Get UI component for Instrument Parameters.
   */
  public JComponent getInstrParamsUI() {
    return m_panelInstrParams;
  }


  /**
   * Get UI component for Control Panel.
   */
  public JComponent getControlPanelUI() {
    if (m_CP3 != null) {
      // The CP3 GUI is launched on every call to this getter.
      m_CP3.launchGui();
      return m_CP3;
    } else {
      return m_ControlPanel;
    }
  }

  
  /**
   * Get UI component for Control Panel extension.
   */
  public JComponent getControlPanelExtensionUI() {
    return m_panelCtrlPanelExt;
  }


  /**
   * Set User Rights for accessible Control Panel functions.
   *
   * @param newRights Right number for accessible functions.
   */
  public void setControlPanelUserRights(int newRights) {
    m_userRights = newRights;
   
    // The main control panel gets no user rights here; only the extension does.
    if (m_ControlPanelExtension != null)
    	m_ControlPanelExtension.setUserRights (newRights);    // set user right also for extension    
  }


  /*
   * Create help and Error messages
   */
  private void createErrorLog() {
		m_ErrorHelpMessages = new JEditorPane ();
		m_ErrorHelpMessages.setEditable(false);
		m_Messages = new HashMap<Integer, String>();

		// create a timer for temporary help messages
		m_HelpTimer = new Timer (HELP_VISIBLE_TIME, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On expiry only the settings transfer text is dropped. A help message already
				// removed from the map disappears with this redraw; one still in the map stays.
				m_Messages.remove (SETTINGS_TRANSFER_KEY);
		    updateMessages();
			}
		});
		m_HelpTimer.setRepeats(false);


		JScrollPane theScroll = new JScrollPane ();
		theScroll.getViewport().add (m_ErrorHelpMessages);
		
		int yh;
		// Small mode shows 120 pixels of messages, otherwise 300; the width stays 219.
		if (m_UIConfig.isInSmallMode()) {
			yh = 120;
		} else {
			yh = 300;
		}

		m_panelErrorLog=UITools.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ErrorHelpMessages.setMinimumSize(new Dimension(219,yh));
		m_panelErrorLog.setMinimumSize(new Dimension(219,yh));
		
		theScroll.setMinimumSize(new Dimension(219,yh));
		JViewport port=theScroll.getViewport();
		port.setPreferredSize(new Dimension(219,yh));
		port.setMinimumSize(new Dimension(219,yh));

		m_panelErrorLog.add(theScroll);
  }


  /*
   * Create main control panel and control panel extension
   * (CP's buttons, indicators, error window, etc.)
   */
  private void createChairAndControlPanel (int keypadType) {
	    // Types 1, 6 and 7 share ControlPanelIP, and only 6 and 7 use the Simulation chair; 9 uses
	    // CP3 and leaves m_ControlPanel null, and the other known types drop a CP3 of an earlier
	    // type 9. Any other value assigns none of these fields, so earlier values remain.
	    if (keypadType == 3) {
	      m_ControlPanel = new ControlPanelI();
	      m_ControlPanelExtension = new ControlPanelExtensionI();
	      m_Chair = new Chair();
	    } else if (keypadType == 1) {
	      m_ControlPanel = new ControlPanelIP(keypadType);
	      m_ControlPanelExtension = new ControlPanelExtensionI();
	      m_Chair = new Chair();
	    } else if (keypadType == 6) {
	    	m_ControlPanel = new ControlPanelIP(keypadType);
	    	m_ControlPanelExtension = new ControlPanelExtensionI();
	    	m_Chair = new Simulation(keypadType);
	    } else if (keypadType == 7) {
	    	m_ControlPanel = new ControlPanelIP(keypadType);
	    	m_ControlPanelExtension = new ControlPanelExtensionI();
	    	m_Chair = new Simulation(keypadType);	    	
	    }
	    else if (keypadType == 2) {
	    	m_ControlPanel = new ControlPanelU();
	    	m_ControlPanelExtension = new ControlPanelExtensionU();
	    	m_Chair = new Chair();
	    } else if (keypadType == 8) {
	    	m_ControlPanel = new ControlPanelCP2();
	    	m_ControlPanelExtension = new ControlPanelExtensionI();
	    	m_Chair = new Chair();
	    }
	    else if (keypadType == 9) { 
	    	m_CP3 = new CP3(m_GarrerexUnit, m_UIConfig, m_parentFrame);
	    	m_ControlPanel = null;
	    	m_ControlPanelExtension= new ControlPanelExtensionI();
	    	m_Chair = new Chair();
	    } 
	    
	    if (m_ControlPanel != null) {
	    	m_ControlPanel.setUnit(m_GarrerexUnit);
	    	m_CP3 = null;
	    }
	   
	    m_panelCtrlPanelExt = UITools.createEmptyPanel(BoxLayout.Y_AXIS);

	    if (m_ControlPanelExtension != null) {
	      m_panelCtrlPanelExt.add( m_ControlPanelExtension );
	      m_ControlPanelExtension.setUnit(m_GarrerexUnit);
	    }

		if (m_panelErrorLog != null) {
			m_panelCtrlPanelExt.add (m_panelErrorLog);
		}
	    m_panelCtrlPanelExt.setBorder(BorderFactory.createLineBorder(UIConstants.COLOR_IMAGE_BORDER));
	    JComponent comps[] = new JComponent[2];
	    if (m_ControlPanel != null) {
	    	comps[0] = m_ControlPanel;
	    	comps[1] = m_panelCtrlPanelExt;
	    } else if (m_CP3 != null) {
	    	comps[0] = m_CP3;
	    	comps[1] = m_panelCtrlPanelExt;
	    }
	    
	    // The main control panel and the extension panel are given the same size.
	    UITools.makeSameSize (comps, UITools.LWIDTH);
 }


  /**
   * Get all instrument parameters from the GARREREX to their current values that are stored in the instrument objects. 
   *  
   */
  protected void updateInstrumentParams() {
    // Both guards make this a no-op before instruments exist or without a unit.
    if (m_instruments == null) {
      return;
    }

    if (m_GarrerexUnit == null) {
      return;
    }
    
    int histSize = m_GarrerexUnit.getInstrumentHistorySize();
    for (int i=0; i < histSize; i++) {
      int code    = m_GarrerexUnit.getInstrumentParameter(i, 8);
      int pos     = m_GarrerexUnit.getInstrumentParameter(i, 9);
      int plugged = m_GarrerexUnit.getInstrumentParameter(i, 24);
      Instrument instr = m_instruments.get(pos);
      // Only entries that are plugged (value 1) and whose position maps to a created instrument
      // are forwarded, with the history index i.
      if (instr != null && plugged == 1) {
        instr.parameterChanged(code, i);
      }
    }   
  }

  /*
   * Create all UI components (used when initialized and when keytype is changed)
   */
  private void createComponents(int keytype) {
	
	  m_panelInstrParams   = createInstruments();
	  // The error log must exist before createChairAndControlPanel, which adds m_panelErrorLog
	  // into the extension panel.
	  createErrorLog (); 
	  createChairAndControlPanel(keytype);
	  m_InstrumentTray     = new InstrumentTray();
  }


  /* (non-Javadoc)
   * @see beltalio.AbstractUI#createInstruments()
   */
  protected JPanel createInstruments() {
    int i;
    boolean padit = false;

    m_instruments = new Hashtable<Integer, Instrument>();
    JPanel panelInstrParams = UITools.createEmptyPanel(BoxLayout.Y_AXIS);

    for (i = m_InstrCount - 1; i >= 0; --i) {
    	// Positions are added from highest to lowest, so with m_InstrCount 5 positions 4, 3 and 2
    	// get a filler and 1 and 0 do not.
    	padit = i > 1; // no filler for the two lowest positions
    	addInstrument (panelInstrParams, i, padit);
  	}
    
    panelInstrParams.setBorder(BorderFactory.createEtchedBorder());
    panelInstrParams.setVisible(true);
    
    return panelInstrParams;
  }

  
  private void updateMessages() {

  	// Setting the content type resets the pane's document, so it is done only when the type
  	// differs.
  	if (!m_ErrorHelpMessages.getContentType().equals ("text/html")) {      // make sure content type is set to HTML
  		m_ErrorHelpMessages.setContentType("text/html");
  	}
  	
  	String htmlstart="<html><FONT FACE=\"Sans Serif\" size = 3>";	
  	Object value;

  	// Fixed order: service mode, help, settings transfer, then the rest in HashMap order, which is
  	// not defined.
  	if (!m_Messages.isEmpty()) {
  		StringBuffer buf = new StringBuffer (htmlstart);

  		/* 
  		 * Format:
  		 *  Service mode message (with red font if present)
  		 *  Help message (with additional highlight) 
  		 *  Settings transfer message (with success / fail font color) 
  		 *  Other messages.
  		 */

  		value = m_Messages.get (SERVICEMODE_KEY);
  		if (value != null) {
  			buf.append ("<FONT color = #FF0000><b>");
  			buf.append (value);
  			buf.append ("</b></FONT><p>");
  		}

  		value = m_Messages.get (HELP_KEY);
  		if (value != null) {
  			buf.append ("<b>");
  			buf.append (value);
  			buf.append ("</b><p>");
  		}

  		value = m_Messages.get (SETTINGS_TRANSFER_KEY);
  		if (value != null) {
  			buf.append ("<b>");
  			buf.append (value);
  			buf.append ("</b><p>");
  		}

  		// get other messages
  		Iterator<Map.Entry<Integer, String>> keyValuePairs = m_Messages.entrySet().iterator();
  		Map.Entry<Integer, String> entry;
  		while (keyValuePairs.hasNext()) {
  			entry = keyValuePairs.next();
  			Object key = entry.getKey();

  			if (!(key.equals (HELP_KEY) || key.equals (SERVICEMODE_KEY) 
  					|| key.equals (SETTINGS_TRANSFER_KEY))) {		// show other messages (not help, serv. mode or settings transfer)
  				value = entry.getValue();
  				buf.append(value);
  				buf.append("<p>");
  			}
  		}

  		//save temp finished buffer.
  		m_ErrorHelpMessages.setText(buf.toString());

  	} else {
  		// With no messages the pane is emptied; the timer is left as it is.
  		m_ErrorHelpMessages.setText("");
  	}

  }

  /**
   * Listener for GARREREX events. 
   *  
   */
  
  class GarrerexListener implements DentalUnitEventListener {

    /** (non-Javadoc)
     * @see garrerex.DentalUnitEventListener#eventReceived(garrerex.DentalUnitEvent)
     */
    public void eventReceived(DentalUnitEvent dentalUnitEvent) {

      DentalUnitEvent.Types type = dentalUnitEvent.getType();
      
      switch(type) {
      case DISPLAY_DATA_CHANGED:
      	// The key panel takes precedence; with CP3, display data, service mode and indicators are
      	// always sent together.
      	if (m_ControlPanel != null) {
      		m_ControlPanel.setDisplay (m_GarrerexUnit.getDisplayData(), true);
      	} else if (m_CP3 != null) {
      		m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(),
      				m_GarrerexUnit.getServiceMode(), 
      				m_GarrerexUnit.getDisplayIndicators());        	
      	}
      	break;

      case INDICATORS_CHANGED:
    	  if (m_ControlPanel != null) {
  	        m_ControlPanel.setIndicators (m_GarrerexUnit.getDisplayIndicators());		// set indicators
    	  } else if (m_CP3 != null) {
      		m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(),
      				m_GarrerexUnit.getServiceMode(), 
      				m_GarrerexUnit.getDisplayIndicators());        	
    	  }
  	      // The extension gets indicators for every keypad type, whichever main panel is present.
  	      m_ControlPanelExtension.setIndicators(m_GarrerexUnit.getDisplayIndicators());
    	  
          break;
          
      case CHAIR_SEAT_HEIGHT:
        m_Chair.setSeatHeight(dentalUnitEvent.getValue()); 
        break;

      case CHAIR_BACKREST_ANGLE:
        // The raw value is divided by ten: 455 becomes 45.5.
        m_Chair.setBackrestAngle(dentalUnitEvent.getValue() / 10.0);
        break;

      case ACTIVE_INSTRUMENT_CHANGED:
        int instrpos;
        // A negative value means no active instrument and is passed on as -1; otherwise the value
        // is a history index whose position is looked up.
        if (dentalUnitEvent.getValue() < 0) {
        	instrpos = -1;
        } else {
        	instrpos = m_GarrerexUnit.getInstrumentParameter(dentalUnitEvent.getValue(), 9);
        }
        m_InstrumentTray.setActiveInstrument (instrpos);
        Collection<Instrument> instrs = m_instruments.values();
        for (Instrument instr : instrs) {
          instr.setActive(instrpos);
        }
        break;

      case INST_PARAM_CHANGED:
        updateInstrumentParams();
        break;
              
      case HELP_CODE_CHANGED:
        String htext = "";
        // Help code 0 means no help; the text is looked up only for nonzero codes.
        if (dentalUnitEvent.getValue() != 0) {
          htext = GARREREX.getHelpText(m_GarrerexUnit.getUnitType(), dentalUnitEvent.getValue(), true);
 
          // put text into message buffer
          m_Messages.put (HELP_KEY, htext);
          updateMessages();		// update message html
          
          // start Help message timer, the message stays visible at least until timeout
          m_HelpTimer.restart();        
          
        } else {	// text is empty, remove it
          m_Messages.remove (HELP_KEY);
          
          // The help text is removed from the map at once, but while the timer runs the pane keeps
          // showing it until expiry redraws, so each help message stays at least
          // HELP_VISIBLE_TIME.
          if (!m_HelpTimer.isRunning()) {			// update message if timer is not running
              updateMessages();      	  
          }
        }
		
        break;

      case DIAGNOSTIC_CONDITION_ASSERTED:
        int code = dentalUnitEvent.getValue();
        // Code 0 is skipped so it never overwrites the help message under HELP_KEY.
        if (code != 0) {
          String text = GARREREX.getDiagnosticText(m_GarrerexUnit.getUnitType(),code, true);
          // Keyed by code, so asserting the same condition again replaces its text, and a negation
          // removes exactly that entry.
          m_Messages.put(code, text);

          updateMessages();
        }
        break;

      case DIAGNOSTIC_CONDITION_NEGATED:
        int negatedCode = dentalUnitEvent.getValue();
        m_Messages.remove(negatedCode);
        updateMessages();
        break;

      case INSTRUMENT_POWER_LEVEL:
        Collection<Instrument> curInstruments = m_instruments.values();
        Iterator<Instrument> iterator = curInstruments.iterator();
        
        while (iterator.hasNext()) {
			Instrument instr = iterator.next();
			
			if (instr.isActive()) {
				int instrCode = instr.getCode();
	            // Codes 10, 14 and 17 show a time, 23 a speed, the listed codes a micromotor
	            // level, and all others a plain power level.
	            if (instrCode == 10 || instrCode == 14 || instrCode == 17) {
	              m_InstrumentTray.setTime(dentalUnitEvent.getValue());
	            } else if(instrCode == 23) {
	              // The level is scaled by 400 for the tray: level 5 shows 2000.
	              m_InstrumentTray.setRPMLevel(dentalUnitEvent.getValue() * 400);
	            } else if (instrCode == 1 || 
	            		instrCode == 2 ||
	            		instrCode == 3 || 
	            		instrCode == 4 ||
	            		instrCode == 21 || 
	            		instrCode == 22 ||
	            		instrCode == 24) {
	              m_InstrumentTray.setMicroMotorPowerLevel(dentalUnitEvent.getValue());
	            } else {
	              m_InstrumentTray.setPowerLevel(dentalUnitEvent.getValue());
	            }
	            // This break leaves only the while loop, so just the first active instrument found
	            // sets the tray; the break below then leaves the switch.
	            break;
			}
			
		}

        break;

      case OPLIGHT_LEVEL_CHANGED:
        m_Chair.setOperationLightLevel(dentalUnitEvent.getValue());
        break;
        
      case SYRINGE_ACTIVE_CHANGED:
        m_InstrumentTray.setSyringe(dentalUnitEvent.getValue());
        break;

      case CHAIR_HEADREST_POSITION:
    	  m_Chair.setHeadrestJointPosition (m_GarrerexUnit.getHeadrestJointPosition());
    	  m_Chair.setHeadrestPosition (m_GarrerexUnit.getHeadrestPosition());
          break;

      case CHAIR_LEGREST_ANGLE:
          // Same scaling as the backrest: 900 becomes 90.0.
          m_Chair.setLegrestAngle(dentalUnitEvent.getValue() / 10.0);
        break;

      case SERVICE_MODE_CHANGED:
          int serviceModeCode;

          // route service mode message to CP3
          if (m_CP3 != null) {
        	  m_CP3.routeMessageToCP3(m_GarrerexUnit.getDisplayData(),
        			  m_GarrerexUnit.getServiceMode(), 
        			  m_GarrerexUnit.getDisplayIndicators());        	
          }

          String smtext = "";
          // A value of -1 clears the service mode message; any other value is a code for its text.
          if (dentalUnitEvent.getValue() != -1) {
        	  serviceModeCode = dentalUnitEvent.getValue();
        	  smtext = GARREREX.getServiceModeText(m_GarrerexUnit.getUnitType(), serviceModeCode, true);

              // put text into message buffer         
              m_Messages.put(SERVICEMODE_KEY, smtext);
              updateMessages();
          }
          else {
        	  m_Messages.remove(SERVICEMODE_KEY);
        	  updateMessages();
          }
          break;

      case SUCTION_CHANGED:
        m_Chair.setSuction(dentalUnitEvent.getValue() != 0);
        break;

      case WC_OPERATION_STATUS_CHANGED:
          m_Chair.setFlushStatus(dentalUnitEvent.getValue());
        break;

      case SETTINGS_TRANSFER_SUCCESS:		 
        // put text into message buffer
        String successText = "<FONT color = #0000FF>" + UIResource.L_SETTINGS_TRANSFER_SUCCESS;
        // Both go under SETTINGS_TRANSFER_KEY, so success and failure replace each other and
        // the timer removes whichever is present.
        m_Messages.put(SETTINGS_TRANSFER_KEY, successText);
        updateMessages();          

        // start timer for error messages -- message will be closed automatically on timeout
        m_HelpTimer.restart();        
        break;

      case SETTINGS_TRANSFER_FAILED:		// put text into message buffer
                // Red for failure, against blue for success; both are removed by the help timer.
                String failedText = "<FONT color = #FF0000>" + UIResource.L_SETTINGS_TRANSFER_FAILED;
                m_Messages.put(SETTINGS_TRANSFER_KEY, failedText);
                updateMessages();          

                // start timer for error messages -- message will be closed automatically on timeout
                m_HelpTimer.restart();        
               break;

        default:
        	break;
      }
    }
  }
}
