/*
 * Holds a Sokoban board and the worker's position. It parses a level from a text stream, moves the
 * worker, pushes boxes and undoes recent steps. ConstructLevel must run first: it fills the cell
 * grid, the board extent, the worker position and the count of boxes off their holders, which
 * Move, Undo and IsFinished then read and update. Each cell byte keeps its floor type in the low
 * seven bits and a box flag in bit 7. Every successful move is written into a 15-slot ring buffer
 * that Undo reads backwards.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class BoxModel {
	public static interface CellType {
		byte cellOutside = 0;
		byte cellInside = 1;
		byte cellWall = 2;
		byte cellBoxHolder = 3;
	}
	public static interface MovingDir {
		byte moveUp = 0;
		byte moveDown = 1;
		byte moveLeft = 2;
		byte moveRight = 3;
	}
	public static class Position{
		public int x = 0;
		public int y = 0;
		public void Copy(Position pos) { x = pos.x; y=pos.y;}
		public Position(int xi, int yi) { x = xi; y = yi; }
	}
	/**
	 * Reads byte by byte until EOFException, which is the normal end; returns 0 on success and -1
	 * for a null stream, an empty board or another read error. The grid is fixed at 40 by 40
	 * cells, indexed [x][y].
	 */
	public int ConstructLevel(DataInputStream readtxt) {
		try {
			
			int gridWidth=40, curX=0;
			int gridHeight=40, curY=0;

			byte ch=0;
			// -1 while a line's first byte is still unread, 0 on a board line, 1 on a skipped
			// line.
			int notBoard=-1;
			int i,j; 

			maxCord = new Position(0,0);

			cells = new byte[gridWidth][gridHeight];
			for (j=0; j<gridHeight; j++)
				for (i=0; i<gridWidth; i++) cells[i][j]=0;
			curX=0; curY=0;
			if (readtxt == null) { 
				System.out.println("Dead here");
				return -1; 
			}

			do {
				
				ch = readtxt.readByte();

				// a line not starting with a space or a wall is not part of the board
				if (notBoard == -1) {
					// Decided by the line's first character; a line that is not part of the board sets
					// no cell.
					if ((ch == ' ') ||(ch == '#')) notBoard=0; else notBoard=1;
				}
				// Skipped lines still let '\n' through so the line state resets.
				if (notBoard==1 && ch != '\n') continue;
				switch (ch) {
				case ' ': 
					if (notBoard==0) cells[curX][curY]= CellType.cellOutside;
					break;
				case '@':
					// The worker stands on plain floor; '@' itself is not stored in the grid.
					workerPos = new Position(curX, curY);
					cells[curX][curY]= CellType.cellOutside;
					break;
				case '.':
					cells[curX][curY]= CellType.cellBoxHolder;
					break;
				case '*':
					cells[curX][curY] = CellType.cellBoxHolder;
					// A box on a holder: type 3 plus the box flag, byte 0x83.
					cells[curX][curY] |= ((byte)0x1)<<7;
					break;
				case '$':
					// A box on plain floor: type 0 with only the box flag set.
					cells[curX][curY]= (byte)0x80;
					break;
				case '#':
					cells[curX][curY]= CellType.cellWall;
					break;
				case '\n':
					notBoard=-1;
					// Only a line that placed a cell advances the row, so blank and skipped lines
					// leave curY alone. For example '#@ $.#' leaves curX at 6, so maxCord.x
					// becomes 6 and curY becomes 1.
					if (curX > 0) {
						curY++; curX=0; 
						if (maxCord.y < curY) maxCord.y=curY;
					}
					continue;
				// Other bytes, such as '\r', are ignored and do not advance the column.
				default: continue;
				}
				if (notBoard==0) { 
					curX++; if (maxCord.x < curX) maxCord.x = curX;
				}

			} while(true);
			
		} catch (EOFException e) {
        	System.out.println("EOF catch");
        	// maxCord.y counts only rows ended by a newline.
        	if (maxCord.x == 0 || maxCord.y == 0) {
        		System.out.println("Not ready");
        		return -1;
        	}
            freeHolder = GetFreeBoxNumber();
            movements = 0;
            // Clearing the slot before the write position makes Undo return false straight after a
            // load.
            undoBuf[ (undoPos-1+UndoStep)%UndoStep ] = 0;
            return 0;
        } catch (IOException e) {
        	System.out.println("other io catch");
        	maxCord = new Position(0,0);
        	return -1;
        }
	}
	public Position GetMaxCord() {
		return maxCord;
	}
	/**
	 * Masks off the box flag, leaving the floor type.
	 */
	public byte GetCellType(Position pos) { return (byte)(cells[pos.x][pos.y] & 0x7f); }
	public boolean HasBox(Position curP) {
		return ((cells[curP.x][curP.y] & 0x80)!=0) ? true : false;
	}
	/**
	 * The target cell must not be a wall. If it holds a box, the cell beyond must be neither a
	 * wall nor hold a box, and then the box moves on one cell. Returns true and counts a movement
	 * only when the worker moved.
	 */
	public boolean Move(byte dir) {

		int dx = 0, dy=0;
		switch (dir) {
			case MovingDir.moveUp:    dy = -1; break;
			case MovingDir.moveDown:  dy = 1; break;
			case MovingDir.moveLeft:  dx = -1; break;
			case MovingDir.moveRight: dx = 1; break;
			default: break;
		}

		Position resPos = new Position(workerPos.x+dx, workerPos.y+dy);
		byte curT = GetCellType(resPos) ;
		boolean curHB = HasBox(resPos);
		if (curT == CellType.cellWall) return false;
		Position nextPos = new Position(resPos.x+dx, resPos.y+dy);
		if ( (curT == CellType.cellInside) || (curT == CellType.cellBoxHolder) || 
			 (curT == CellType.cellOutside)) {
			if (!curHB) {
				workerPos.Copy(resPos);
				SaveStepRecToUndo( SetStepToByte(dx, dy, false) );
				movements++;
				return true;
			} else {
				byte nextT = GetCellType(nextPos);
				boolean nextHB = HasBox(nextPos);
				if ((nextT != CellType.cellWall) && (!nextHB) ) {
					MoveBox(resPos, nextPos);
					// Recounted after each push, since the box may have left or reached a holder.
					freeHolder = GetFreeBoxNumber();
					workerPos.Copy(resPos);
					SaveStepRecToUndo( SetStepToByte(dx, dy, true) );
					movements++;
					return true;
				} else return false;
			}
		}
		return false;
	}
	public Position GetWorkerPos() { return workerPos; }
	public boolean IsWorkerHere(Position	pos) { return (workerPos.x==pos.x)&&(workerPos.y==pos.y)?true:false; }

	/**
	 * Bits 0-1 of the popped record give the direction and bit 2 marks a push; the worker steps
	 * back one cell and a pushed box is pulled from the cell ahead into the worker's cell. The
	 * movement count is not changed.
	 */
	public boolean Undo() {
		byte undoStep = GetStepRecFromUndo();
		if (undoStep == -1) return false;
		int dx = 0, dy=0;
		switch (undoStep&0x3) {
		case 0: dx = 1; break;
		case 1: dx = -1; break;
		case 2: dy = 1; break;
		case 3: dy = -1; break;
		default: break;
		}
		boolean pushedBox = (undoStep&0x4)!=0 ? true : false;
		// Example: after a right move from (2,3) to (3,3), dx is 1, so lastPos is (2,3) and a box
		// at (4,3) returns to (3,3).
		Position lastPos = new Position(workerPos.x-dx, workerPos.y-dy);
		if (pushedBox) {
			MoveBox(new Position(workerPos.x+dx, workerPos.y+dy), workerPos);	
			freeHolder = GetFreeBoxNumber();
		}
		workerPos.Copy(lastPos);
		return true;
		
	}

	public boolean IsFinished() { return (freeHolder==0)?true:false; }

	public int GetMovements() { return movements; }
	public BoxModel() { 
		UndoStep = 15;
		undoBuf = new byte[UndoStep];
		for (int i=0; i<UndoStep; i++) undoBuf[i]=0;
		undoPos = 0;
	}

// local data definitions
	private final int UndoStep;
	private Position 	maxCord;
	private int 		freeHolder;
	private byte 		cells[][];
	private byte		undoBuf[];
	private int			undoPos;
	private Position	workerPos;
	private int			movements;

// local function implementations
	private byte GetCellByte(Position pos) {
		return cells[pos.x][pos.y];
	}
	private void MoveBox(Position from, Position to) {
			//clear the box bit at the old position
		cells[from.x][from.y] &= 127; 
		cells[to.x][to.y] |= ((byte)0x1)<<7;
	}
	/**
	 * Counts boxes not on a holder within the maxCord rectangle; IsFinished treats 0 as solved. A
	 * board with one '*' and one '$' gives 1.
	 */
	private int GetFreeBoxNumber() {
		int holderC = 0;
		for (int y=0; y<maxCord.y; y++) {
			for (int x=0; x<maxCord.x; x++) {
				Position pos = new Position(x,y);
				byte cellT = GetCellType(pos);
				if ((HasBox(pos))&&(cellT!=CellType.cellBoxHolder)) holderC++;
			}
		}
		return holderC;
	}
	/**
	 * Direction 0 right, 1 left, 2 down, 3 up, plus 4 for a push; Undo decodes the same values.
	 */
	private byte SetStepToByte(int dx, int dy, boolean boxPushed) {
		byte result = 0;
		if (dx==1) result = 0;
		else if (dx==-1) result = 1;
		else if (dy==1) result = 2;
		else if (dy==-1) result = 3;
		if (boxPushed) result |= 4;
		return result;
	}
	private void SaveStepRecToUndo(byte record) {
		// Bit 7 marks a filled slot, so 0 means empty; once 15 records are stored the oldest is
		// overwritten.
		undoBuf[undoPos] =  (byte)(record | 0x80);
		undoPos++;
		undoPos %= UndoStep;
	}
	/**
	 * Returns the newest record and moves the write position back onto it, or -1 for an empty
	 * slot. A real record is never -1 because bits 3 to 6 stay clear.
	 */
	byte GetStepRecFromUndo() {
		int tempPos = (undoPos-1+UndoStep)%UndoStep;
		byte record = undoBuf[tempPos];
		byte result=-1;
		if ((record & 0x80)!=0) { 
			result = record;
			// The zeroed slot ahead stops repeated undos once they wrap back round the ring.
			undoBuf[undoPos] = 0;
			undoPos = tempPos;
		}
		return result;
	}
}
