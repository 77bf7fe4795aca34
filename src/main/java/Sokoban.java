/*
 * Runs the game as a MIDlet: it loads level text resources into BoxModel, switches between the
 * board, welcome, congratulation and alert screens, and keeps progress in a record store. Levels
 * are found through index resources. The root 'level' file lists package names one per line, and
 * each '/name/level' file lists that package's level file names, so a level is addressed by a
 * package index and a level index. startApp must run before commands arrive, since it creates the
 * canvases, alerts and first level. In the store, record 1 holds the package, record 2 the level
 * and record pac+3 the package's best level.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Sokoban extends MIDlet implements CommandListener {
	// Display is the class that controlls which screen 
	// is shown to the user.
	Display myDisplay;
	// Data for the game: field of the game and 
	// the position of the player.
	BoxModel	boxModel;
	// Screen objects
	Canvas		welcome;
	private CongratsCanvas	congrad;
	private Alert			help;
	Alert	end;
	boxCanvas	boxCanvas;
	private List				mainMenu;

	/**
	 * The constructor initializes the variables.
	 */
	public Sokoban() {
		myDisplay = Display.getDisplay(this);
		boxModel = new BoxModel();
	}
        /**
         * Stays null when opening fails; each use checks for null first, and the game then runs
         * without saved progress.
         */
        private RecordStore levelFile;
	/**
	 * maxLevel is the highest unlocked level of the current package; it bounds the next-level
	 * command and the stage list.
	 */
	private int pac = 0;
	String pacName = new String("");
	private int level = 0;
	String levelName = new String("");
	private int maxLevel = 0;
	/**
	 * Standard MIDP pause app method.
	 * Do nothing.
	 */
	public void pauseApp() {
	}
	/**
	 * Standard MIDP destroyApp method.
	 */
	public void destroyApp(boolean unconditional) {
		// Close errors are ignored.
		if (levelFile!=null) try { levelFile.closeRecordStore(); } catch (RecordStoreException re) {}
	}	
	/**
	 * Standard MIDP startApp method.
	 * The method opens the level file and shows the welcome
	 * screen before the board.
	 */
	public void startApp() {
		System.out.println("Start app");
		try { levelFile = RecordStore.openRecordStore("levelFile",true); } catch (RecordStoreException re) {}
			
		boxCanvas = new boxCanvas(this, boxModel);
		welcome = new WelcomeCanvas(this);

		//Build playing field of the game from string level resource.
		getLevel();
		// Falls back to package 0, level 0 when the saved position does not load; if that also
		// fails, startApp returns before creating the alerts and the congratulation canvas.
		int errorCode = constructLevel(pac, level);
		if (errorCode != 0) {
			System.out.println("Error, can't construct level:"+pac+":"+level);
			System.out.println("Start from begining again");
			pac = 0; level = 0;
			errorCode = constructLevel(pac, level);
			if (errorCode != 0) {
				return;
			}
		}
		help = new Alert("help");
		help.setString( "The target of this game is to push each box(black) to one of the destination(green). The worker is shown in a blue round. \n"
                                +"The design of stages are taken from other resources with permision. Copyright of the stages belongs to their orignial author.\n"
                                +"This is a freeware. No commercial usage of this software is allowed without permision of the author\n"
                                +"Contact the developper(sokoban.dev@example.com) for more stages or newer version of this game. If you like"
                                +"this game, you can send me a coin/stamp/postcards of your country. :)\n"
                                +"Sokoban Copyright(c)1982 by THINKING RABBIT Inc.JAPAN.");
		help.setType(AlertType.INFO);
		help.setTimeout(Alert.FOREVER);

		end = new Alert("End of package");
		end.setString( "Now you have finnished all the stages in this package. "
                               +"You can select another package from menu.  "
                               +"If you have finished all the packages(which is not quite possible), contact the developer(sokoban.dev@example.com)"
                               +" to see if he has got more stages. I'm glad you like this game as I do. Contribution to the game would " 
                               +"be appreciated. And you can also visit my webpage for other information."
                               +" http://sokoban.example/home.html");
		end.setType(AlertType.INFO);
		end.setTimeout(Alert.FOREVER);

		// The welcome canvas shows for one second, then ReturnToBoxTask switches to the board.
		myDisplay.setCurrent(welcome);
		Timer welcomeTimer = new Timer();
		welcomeTimer.schedule(new ReturnToBoxTask(this), 1000);
		congrad = new CongratsCanvas(this);
	}

	/**
	 * The method shows the level finished screen and moves the player 
	 * to the next level after 1.5 seconds.
	 */
	public void levelCleared() {
		// Copied first because constructLevel overwrites levelName and rebuilds the model.
		congrad.levelName = levelName; congrad.movements = boxModel.GetMovements();
		myDisplay.setCurrent(congrad);
		// -1 means the package has no level at that index, so the package is finished and level is
		// not advanced.
		int errorC = constructLevel(pac, level+1);
		System.out.println("Construct return:"+errorC);
		switch(errorC) {
			case 0 : { 
				level++; 
				// Progress is saved only when a new best level is reached.
				if (level > maxLevel) { maxLevel=level; saveLevel(); }
				Timer levelClearTimer = new Timer();
				levelClearTimer.schedule(new ReturnToBoxDelayedTask(this), 1500);
				break;
			}
			case -1: {
				Timer levelClearTimer = new Timer();
				levelClearTimer.schedule(new ShowEndTask(this), 1500);
				break;
			}
			default: { System.out.println("Something wrong here!");}
		}
	}
	/**
	 * Writes the package and level, and writes maxLevel into record pac+3 when the current level
	 * beats the stored best. Store errors are only logged.
	 */
	private void saveLevel() {
		System.out.println("Save level:"+pac+":"+level);
		if (levelFile==null) return;
		try {
			saveRecord(levelFile, 1, pac);
			saveRecord(levelFile, 2, level);
			if (level > getRecordInt(levelFile, pac+3)) 
				saveRecord(levelFile, pac+3, maxLevel);
		} catch (RecordStoreException re) {
                    System.out.println("Save level exception");
                    return;
                }		
	}
	/**
	 * Restores the package, level and best level; any store error resets all three to 0. On a
	 * fresh store getRecordInt creates missing records holding 0, so the first start loads package
	 * 0, level 0.
	 */
	private void getLevel() {
		pac = 0; level = 0; maxLevel = 0;
		if (levelFile!=null) {
			try {
				pac = getRecordInt(levelFile,1);
				level = getRecordInt(levelFile,2);
				maxLevel = getRecordInt(levelFile,pac+3);
			} catch (RecordStoreException re) {
				pac = 0; level = 0; maxLevel = 0;
			}
		}
		System.out.println("Get Level:"+level);
	}
	/**
	 * MIDP record IDs start at 1 and rise in order, so zero records are appended until recID
	 * exists; with 2 records and recID 5, three are added.
	 */
	private void saveRecord(RecordStore rs, int recID, int value) throws RecordStoreException {
		int recBase = levelFile.enumerateRecords(null, null, false).numRecords();
		for (int i=0; i<recID-recBase; i++) rs.addRecord(toByteArray(0), 0, 4);
		rs.setRecord(recID, toByteArray(value), 0, 4);
	}
	/**
	 * Pads the same way, so a record never written reads as 0 instead of failing.
	 */
	private int getRecordInt(RecordStore rs, int recID) throws RecordStoreException {
		int recBase = levelFile.enumerateRecords(null, null, false).numRecords();
		for (int i=0; i<recID-recBase; i++) rs.addRecord(toByteArray(0), 0, 4);
		return fromByteArray(rs.getRecord(recID));
	}
	/**
	 * Big-endian four-byte form; 258 becomes 0, 0, 1, 2.
	 */
	private byte[] toByteArray(int value) {
		byte[] b = new byte[4];
		b[0] = (byte)((value >> 24) & 0xFF);
		b[1] = (byte)((value >> 16) & 0xFF);
		b[2] = (byte)((value >> 8) & 0xFF);
		b[3] = (byte)((value >> 0) & 0xFF);
		return b;
	}
	/**
	 * Masking each byte with 0xFF stops sign extension before the shift.
	 */
	private int fromByteArray(byte[] b) {
		return ((b[0] & 0xFF) << 24)+((b[1] & 0xFF) << 16)+((b[2] & 0xFF) << 8)+(b[3] & 0xFF);
	}
	/**
	 * Returns 0 after parsing, -2 when the package index has no name, -1 when the package has no
	 * level at that index, and -3 when the level resource is missing or reading fails.
	 */
	private int constructLevel(int pac, int level) {
            
		try {
			System.out.println("construct level:" + level);
			pacName = getPacName(pac);
			if (pacName.equals("")) return -2;
			levelName = getLevelName(pacName, level);
			if (levelName.equals("")) return -1;
			String fileName = levelFileName(pac, level);

			InputStream resource = getClass().getResourceAsStream(fileName);
			if( resource == null ) { // File not found
				return -3;
			}
			DataInputStream readtxt = new DataInputStream(resource);
			boxModel.ConstructLevel(readtxt);

			readtxt.close();
			return 0;
		} catch (IOException i) {
			System.out.println("Can't load level file");
                        return -3;
		}
	}
	/**
	 * Builds '/<package name>/<level name>', looking both names up again in the index files.
	 */
	private String levelFileName(int pac, int level) {
		String pacName = getPacName(pac);
		String levelName = getLevelName(pacName, level);
		return new String("/"+pacName+"/"+levelName);
	}
	/**
	 * Returns line pac of the root index, trimmed. If the index has fewer lines, readLine reaches
	 * the end, and the IOException handler makes the result "".
	 */
	private String getPacName(int pac) {
		String pacName = "";
		try {
			DataInputStream read = new DataInputStream(getClass().getResourceAsStream("level"));
			
			for(int i=0; i<=pac; i++) {
				pacName = readLine(read);
	        }
			read.close();
		} catch (IOException i) {
			System.out.println("Exception in get pac name");
			pacName = "";
		}
		return pacName.trim();
	}
	/**
	 * Same lookup in '/<pacName>/level', giving the file name for that level index.
	 */
	private String getLevelName(String pacName, int level) {
		String levelName = "";
		try {
			DataInputStream read = new DataInputStream(getClass().getResourceAsStream(
					new String("/"+pacName+"/"+"level")));

			for(int i=0; i<=level; i++) {
				levelName = readLine(read);
	        }
			read.close();
		} catch (IOException i) {
			System.out.println("Exception in get level name");
			levelName = "";
		}
		return levelName.trim();
	}
	/**
	 * Drops '\r' and maps each byte straight to a char, so only single-byte text reads correctly.
	 * A stream ending without '\n' throws EOFException, so a final unterminated line is never
	 * returned.
	 */
	private String readLine(DataInputStream read) throws IOException {
		StringBuffer buffer = new StringBuffer(256);
		byte c;
		while((c=read.readByte()) != '\n') {
			if(c == '\r') continue;
			buffer.append( (char)c );
		}
		return buffer.toString();
	}
	/**
	 * This method processes the menu command events.
	 */
	public void commandAction(Command c, Displayable s) {
		// Board commands are told apart only by their priority number.
		if (s == boxCanvas) {

			switch ( c.getPriority() ) {
			//Undo
			case 1:
				// Repaints only when a step was actually undone.
				if( boxModel.Undo()) boxCanvas.repaint(); break;
			//Reset
			case 2:
				// Reloading also sets the move count to 0 and blocks undoing past the reload.
				constructLevel(pac, level);
				boxCanvas.repaint(); break;
			//Previous level
			case 4:
				if( level>0 ) {
					level--;
					constructLevel(pac, level);
					boxCanvas.repaint();
				}
				break;
			//Next level
			case 5: 
				// Moving forward is allowed only up to maxLevel.
				if( (level< maxLevel) ) {
					level++;
					constructLevel(pac, level);
					boxCanvas.repaint();
				}
				break;
			case 6:
				// Lists levels 0 to maxLevel, so the selected index is the level index itself.
				final ChoiceGroup stgList = new ChoiceGroup("Stages", Choice.EXCLUSIVE);
				for(int i=0; i<= maxLevel; i++) 
					stgList.append(getLevelName(pacName,i), null);
				stgList.setSelectedIndex(level,true);
				Form stgForm = new Form("");
				stgForm.append(stgList);
		        stgForm.addCommand(new Command("OK", Command.OK, 1));
		        stgForm.addCommand(new Command("Cancel", Command.CANCEL, 1));
		        stgForm.setCommandListener( new CommandListener(){
		        	public void commandAction(Command c, Displayable s) {
		        	switch( c.getCommandType() ) {
		        		case Command.CANCEL:
		        			myDisplay.setCurrent(boxCanvas);
		        			break;
		        		case Command.OK:
		        			level = stgList.getSelectedIndex();
		        			constructLevel(pac,level);
		        			myDisplay.setCurrent(boxCanvas);
		        			break;
		        		}
		        	}
		        });
				myDisplay.setCurrent(stgForm);
				break;
			case 7:
				// Counts packages by reading root index names until an empty one comes back; list
				// index equals package index.
				final ChoiceGroup pacList = new ChoiceGroup("Packages", Choice.EXCLUSIVE);
				int npac=0; 
				String tempPacName=getPacName(npac);
				while( !tempPacName.equals("") ) {
					pacList.append(tempPacName, null);
					npac++; tempPacName = getPacName(npac);
				}
				pacList.setSelectedIndex(pac,true);
				Form pacForm = new Form("");
				pacForm.append(pacList);
		        pacForm.addCommand(new Command("OK", Command.OK, 1));
		        pacForm.addCommand(new Command("Cancel", Command.CANCEL, 1));
		        pacForm.setCommandListener( new CommandListener(){
		        	public void commandAction(Command c, Displayable s) {
		        	switch( c.getCommandType() ) {
		        		case Command.CANCEL:
		        			myDisplay.setCurrent(boxCanvas);
		        			break;
		        		case Command.OK:
		        			pac = pacList.getSelectedIndex();
		        			// A new package starts at level 0, and its best level is read from
		        			// record pac+3.
		        			level = 0; maxLevel = 0;
		        			if (levelFile!=null) try { maxLevel = getRecordInt(levelFile, pac+3); } catch (RecordStoreException re) {}
		        			constructLevel(pac,level);
		        			myDisplay.setCurrent(boxCanvas);
		        			// Saved after loading so the chosen package is restored at the next
		        			// start.
		        			saveLevel();
		        			break;
		        		}
		        	}
		        });
				myDisplay.setCurrent(pacForm);
				break;
			case 8:
				Alert legi = new Alert("Info");
				legi.setType(AlertType.INFO);
				legi.setTimeout(Alert.FOREVER);
				StringBuffer buffer = new StringBuffer(100);
				try {
					// The loop ends only through EOFException, whose empty handler lets the text
					// read so far be shown. Any other I/O error leaves the screen unchanged.
					DataInputStream read = new DataInputStream(getClass().getResourceAsStream(
							new String("/"+pacName+"/"+"legislation")));
					boolean noEOF = true;
					while( noEOF ) {
						buffer.append(readLine(read));
						buffer.append("\n");
					}
				} catch (EOFException eof) { 
				} catch (IOException i) {
					return;
				}
				legi.setString(buffer.toString());
				myDisplay.setCurrent(legi);
				break;
			case 9: myDisplay.setCurrent(help); break;
			//Quit
			case 10:
				// destroyApp closes the record store before notifyDestroyed tells the platform the
				// MIDlet has ended.
				destroyApp(false); 
				notifyDestroyed();
				break;
			default: break;
		}
		} else {
			int p = c.getPriority();
			// From other screens, priority 100 or more selects level p-100, so priority 103 loads
			// level 3.
			if (p >= 100) {
				level = p - 100;
				constructLevel(pac,level);
				myDisplay.setCurrent(boxCanvas);
			}
		}
	}
}
