package com.mathworks.timer;

import com.mathworks.beans.editors.ApplyPropertyEditor;
import com.mathworks.beans.editors.EnhancedPropertyEditor;
import com.mathworks.beans.editors.MWPropertyEditorSupport;
import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.types.MLArrayRef;
import com.mathworks.mwt.MWTextField;
import com.mathworks.util.ResLoader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

/**
 * Editor for the callback of a Timer object.
 */
final public class CallbackEditor extends MWPropertyEditorSupport implements Runnable,
                                 KeyListener, EnhancedPropertyEditor, ApplyPropertyEditor {
    /**
     * CR followed by LF, used as the line break in the instructions text.
     */
    private static String LINESEP = "\r\n";
    private MWTextField      textfield = null;
    private JPanel           outerPanel = null;
    private Image            icon;
    private int              action = 0;
    private boolean          setValue = false;

    // build the editor panel once and load the current value into the textfield
    public Component getCustomEditor()
    {
		// The panel is built only once; the steps after this block run on every call.
		if (outerPanel == null) {
            outerPanel = new JPanel(new BorderLayout(5, 5));
            outerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            
            // create textfield for entering the callback
            JPanel editPanel = new JPanel(new BorderLayout());
            textfield = new MWTextField();
	        textfield.setName("TimerCallbackValue");
	        textfield.addKeyListener(this);
	        textfield.requestFocus();
	        editPanel.add(new JLabel("Enter the callback value:"), "North");
	        editPanel.add(textfield, "Center");

	    	// Create instructions panel.
	    	JPanel instrPanel = createInstructions();

	    	// Put the pieces together.
	        outerPanel.add(instrPanel, "Center");
	        outerPanel.add(editPanel, "South");
        }

        // Cleared on every opening, so apply writes back only if a key was typed since the editor
        // was last shown.
        setValue = false;
        outerPanel.setPreferredSize(new Dimension(350, 240));
        // The type of the current value picks what run does. Types 16, 1 and 4 fill the text field
        // from the value. Action 0 set by apply, or any other type, makes run store the field text
        // as the new value instead.
        action = ((MLArrayRef)getValue()).getType();
        // run is queued until MATLAB is ready, so the field may still be empty when the panel is
        // returned.
        Matlab.whenMatlabReady(this);
        return outerPanel;
    }

    private JPanel createInstructions()
    {
        JPanel main = new JPanel(new BorderLayout());
        TitledBorder title = BorderFactory.createTitledBorder(
                    BorderFactory.createEtchedBorder(), 
                    "Configuring Callbacks");
        
        main.setBorder(BorderFactory.createCompoundBorder(title, 
            BorderFactory.createEmptyBorder(0, 4, 4, 4)));

        JTextArea instrPane = new JTextArea();
        main.add(instrPane, "Center");
        
        // Matching the panel background and making it read-only lets the text area read like a
        // label.
        instrPane.setBackground(main.getBackground());
        instrPane.setText("A callback can be configured to a:" + LINESEP + LINESEP + 
			    "1. string, e.g. plot(1:10) " + LINESEP +
				"2. cell array, e.g {'myfun', 1, 2}" + LINESEP +
				"3. function handle, e.g @instrcallback " + LINESEP + LINESEP +			
                "When the callback is set to a cell array or a function handle, the object " +
                "that caused the event to occur and an event structure are passed to the " +
                "evaluated function.");

        instrPane.setFont(new Font("Dialog", Font.PLAIN, 12));
        instrPane.setLineWrap(true);
        instrPane.setWrapStyleWord(true);
        instrPane.setEditable(false);

        return main;
    }

    public boolean supportsCustomEditor()
    {
	    return true;
    }
    
    public boolean supportsInPlaceEditing()
    {
        return false;
    }
    
    public void apply()
    {
        if(setValue)
        {
            // Action 0 falls to the default branch of run, which stores the text field instead of
            // reading the value.
            action = 0;
            Matlab.whenMatlabReady(this);
        }
    }
    
    // execute the gui action when matlab is ready
    public void run()
    {
        MLArrayRef ref = (MLArrayRef)getValue(); 
        Object obj;
        String str;
        Object[] rhs2;
        switch(action)
        {
            // fill the textfield from the current value
            case 16: // function handle
                textfield.setText(convertFunctionHandle2String(ref)); 
                break;
            case 1: // cell
                textfield.setText(convertCell2String(ref));
                break;
            case 4: // string
                textfield.setText((String)(ref.getData()));
                break;
            // store the textfield contents as the new value
            default:
                // Only a leading "{" or "@" selects evaluation. The text is not trimmed, so " @f"
                // with a leading space takes the plain-text path.
                str = textfield.getText();
                obj = str;
                
                // plain text is passed on as it is
                if((!str.startsWith("{")) && 
                   (!str.startsWith("@")))
                {
                  rhs2 = new Object[2];
                  rhs2[0] = new Integer(45);
                  rhs2[1] = obj;
                  MLArrayRef ref2 = null;
                  try {
                      ref2 = (MLArrayRef)Matlab.mtFeval("system_dependent", rhs2, 1);
                  }
                  catch (Exception e) { return; }
                  // If the call throws, the value is left as it was.
                  super.setValue(ref2);
                  return;
                }
                else // evaluate to a cell or function handle first
                {
                  // Text such as {'myfun', 1, 2} or @f is run through eval so a cell or handle is
                  // stored rather than the characters. If eval throws, obj keeps the raw string.
                  Object[] evalArgs = new Object[1];
                  evalArgs[0] = str;
                  try {
					  obj = Matlab.mtFeval("eval", evalArgs, 1);
				  }
                  catch (Exception e) {}

                  Object[] rhs1 = new Object[2];
                  rhs1[0] = new Integer(45);
                  rhs1[1] = obj;
                  MLArrayRef ref1 = null;
                  try {
					  ref1 = (MLArrayRef)Matlab.mtFeval("system_dependent", rhs1, 1);
				  }
                  catch (Exception e) { return; }

                  super.setValue(ref1);
                  return;
                }
        }
    }
    
    // return true if every element in the cell is 
    // a double, a char array or a function handle
    private boolean okToConvertCell2String(MLArrayRef aRef){
        boolean ok2Convert = true;
        MLArrayRef elem = null;
        for(int i = 0; i < aRef.getN(); i++)
        { 
            elem = aRef.cellAt(i);
            if(elem.getType() != 6 &&
               elem.getType() != 4 &&
               elem.getType() != 16)
            {
                ok2Convert = false;
                break;
            }
        }
        return ok2Convert;
    }
    
    // convert a MLArrayRef cell array to a string
    // so we can show it in the MWTextField
    private String convertCell2String(MLArrayRef aRef){
        // For example {'myfun', 1, @f} builds "{'myfun',1,@f}". An empty cell gives "{}" because
        // the trailing-comma strip needs more than the opening brace.
        String cellString = "{";
        double raw[];
        
        // Any element whose type is not 6, 4 or 16 makes the whole cell shown through toString
        // instead.
        if(!okToConvertCell2String(aRef)){
            return aRef.toString();
        }
        
        for(int i = 0; i < aRef.getN(); i++)
        { 
            MLArrayRef elem = aRef.cellAt(i);
            
            switch (elem.getType())
            {
                case 6: // double
                    // Only a scalar is written out. An empty or longer array, or a non-integer
                    // such as 2.5, makes the whole cell fall back to toString.
                    raw = (double [])elem.getData();
                    
                    // only converted doubles, if it's an integer
                    if( raw.length != 1 || (int)raw[0] != raw[0]){
                        return aRef.toString();
                    }
                    cellString = cellString + double2String(raw[0]) + ",";
                    break;
                
                case 4: // string
                    cellString = cellString + "'" + (String)(elem.getData()) + "',";
                    break;
                
                case 16: // function handle
                    cellString = cellString + convertFunctionHandle2String(elem) + ",";
                    break;
            }
        }
        
        // remove trailing comma
        if(cellString.length() > 1)
            cellString = cellString.substring(0, cellString.length() - 1);
        cellString = cellString + "}";
        
        return cellString;
    }
    
    // convert a MLArrayRef FUNCTION_HANDLE to a
    // string so we can show it in the MWTextField
    private String convertFunctionHandle2String(MLArrayRef fhRef){        
        try
        {
            String theString;
            Object[] input = new Object[1];
            input[0] = fhRef;
            theString = (String)Matlab.mtFeval("func2str", input, 1);

            // A leading @ is added when missing, so the displayed text takes the eval path in run
            // when it is stored again.
            if(theString.startsWith("@")){
                return theString;
            }
            else {
                return "@" + theString;
            }
        }
        catch (Exception e)
        {
           // Any failure of func2str falls back to the ref's own text.
           return fhRef.toString();
        }
    }
    
    // strip off the decimal point and everything after it
    // so whole numbers are shown without a fraction
    private String double2String(double num){
        String str = new java.math.BigDecimal(num).toPlainString();
        // Plain notation, so 1.0E7 is shown as "10000000"; a point and what follows are dropped.
        int pos = str.indexOf(".");
        
        if(pos != -1)
            str = str.substring(0,pos);
            
        return str;
    }

/*
 *  The following methods keep the default behaviour.
 */    
    
    public boolean hasAttachedData()
    {
        return false;
    }
    
    public String getDataKey()
    {
        return null;
    }

    public void setData(Object data)
    {
    }

    public void setFrame(Frame frame)
    {
    }
    
/*
 *  getIcon displays the little icon in the Property Inspector
 */
    public Image getIcon()
    {
        // Loaded on first request and cached for later calls.
        if(icon == null)
        {
            ResLoader loader = new ResLoader(this.getClass());
            icon = loader.loadImage("resources/CallbackIcon.gif");
        }
            
        return icon;
    }
    
/*
 *  KeyListener method. Set a flag if an event has occurred.
 */ 
    public void keyTyped(KeyEvent evt)
    {
        setValue = true;
    }
    
    public void keyPressed(KeyEvent evt)
    {
    }
    
    public void keyReleased(KeyEvent evt)
    {
    }
}
