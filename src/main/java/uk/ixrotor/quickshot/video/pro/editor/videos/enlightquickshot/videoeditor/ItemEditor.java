/*
 * Overlays up to four bitmap items on a photo, sizes and rotates each from anchor points, and lets
 * one selected item be edited through a separate handle copy. setFacePoints builds the anchor
 * points and calls captureMatrix, which records the photo matrix and clears the items. loadItem
 * then loads a bitmap, stores its alpha and saved value by slot, and fits it with placeItem.
 * selectItem copies an item into the handle; draw shows the handle in its place, and
 * finishSelection copies the handle back or discards it. updateMatrix keeps the items and points
 * in step with the photo matrix, and onTouchEvent sends touches to the handle.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.Toast;

import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.AppUtil;
import uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi.ResMgr;

public class ItemEditor {

	/**
	 * Item identifiers used by callers; toSlotIndex turns them into slots 0 to 3 of savedValues
	 * and alphas.
	 */
	private static final int FIRST_ITEM = 1;
	private static final int SECOND_ITEM = 2;
	private static final int THIRD_ITEM = 3;
	private static final int FOURTH_ITEM = 4;

	/**
	 * Four x,y pairs in view coordinates. placeItem uses pairs 0 and 1 for the first, third and
	 * fourth items and pairs 2 and 3 for the second item. Null until setFacePoints runs, and
	 * mapped in place by placeItem, captureMatrix and updateMatrix.
	 */
	public float[] points = null;

	private Mera_Makeup_Ka_View view;

	/**
	 * -1 means nothing is selected. Otherwise it holds an item constant, and draw replaces that
	 * item with the handle.
	 */
	private int selectedItem = -1;

	public boolean active = false;
	private ItemView handle = new ItemView();
	private ItemView firstItem = new ItemView();
	private ItemView secondItem = new ItemView();
	private ItemView thirdItem = new ItemView();
	private ItemView fourthItem = new ItemView();

	private int[] savedValues = new int[5]; // saved values of items 1 to 4.
	private int[] alphas = new int[5]; // alpha values of items 1 to 4.

	/**
	 * Taken from savedValues in selectItem, so that finishSelection(false) can undo a change that
	 * applyPreset made to the slot.
	 */
	private int savedValue = -1; // saved value of the item being edited

	private int lastIndex = -1;
	private boolean editing = false; // true while the selected item can be edited by touch.
	private boolean ready = true;

	/**
	 * Photo matrix as of the last captureMatrix or updateMatrix. updateMatrix maps from it to the
	 * new matrix, so it must be set by captureMatrix first.
	 */
	private Matrix baseMatrix = null;

	public ItemEditor(Mera_Makeup_Ka_View parent) {
		super();

		view = parent;

		reset();		
	}


	public void reset() {
		touchState = NONE;

		handle.setButtons(false, true, true);
		handle.setScaleOptions(true, false, true);		

		initItems();
	}


	public void initItems() {
		try {
			secondItem.clearBitmap();	
			firstItem.clearBitmap();
			thirdItem.clearBitmap();
			fourthItem.clearBitmap();				

			// Defaults on the 0 to 255 scale; loadItem overwrites each slot from a percentage.
			alphas[0] = 200;
			alphas[1] = 100;
			alphas[2] = 200;
			alphas[3] = 180;

			firstItem.setAlpha(alphas[0]);
			secondItem.setAlpha(alphas[1]);
			thirdItem.setAlpha(alphas[2]);
			fourthItem.setAlpha(alphas[3]);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Any other value, including -1 when nothing is selected, falls back to slot 0. So applyPreset
	 * with no selection writes savedValues[0].
	 */
	public int toSlotIndex(int item) {
		int slot = 0;

		if(item == FIRST_ITEM)
			slot = 0;
		else if(item == SECOND_ITEM)
			slot = 1;
		else if(item == THIRD_ITEM)
			slot = 2;
		else if(item == FOURTH_ITEM)
			slot = 3;
		else
			slot = 0; // Default	 

		return slot;
	}


	/**
	 * Non-empty items are painted first to fourth, so later ones cover earlier ones. The selected
	 * item is skipped and the handle is drawn last, on top.
	 */
	public void draw(Canvas canvas) {
		try {		
			if (selectedItem != FIRST_ITEM) {
				if(firstItem.isEmpty() == false) {
					firstItem.draw(canvas);
				}
			}

			if (selectedItem != SECOND_ITEM) {
				if(secondItem.isEmpty() == false) {
					secondItem.draw(canvas);	
				}
			}

			if (selectedItem != THIRD_ITEM) {
				if(thirdItem.isEmpty() == false) {
					thirdItem.draw(canvas);
				}
			}

			if (selectedItem != FOURTH_ITEM) {
				if(fourthItem.isEmpty() == false) {
					fourthItem.draw(canvas);
				}
			}

			if (selectedItem != -1) {
				handle.draw(canvas);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Returns alpha as a percentage in x, for example 200 becomes 200/255*100 = 78.4, truncated to
	 * 78. It returns the slot's saved value in y, or 0 when the handle is empty. active turns
	 * false for an empty item, which makes loadHandleImage place the new bitmap instead of keeping
	 * the copied bounds.
	 */
	public Point selectItem(int item) {
		Point p = new Point();

		selectedItem = item;

		active = true;		

		int index = toSlotIndex(selectedItem);

		savedValue = savedValues[index];

		switch(selectedItem) {			
			case FIRST_ITEM:				
				handle.copyWithBitmap(firstItem);					

				if(firstItem.isEmpty() == true)
					active = false;
				break;

			case SECOND_ITEM:
				handle.copyWithBitmap(secondItem);				
				
				if(secondItem.isEmpty() == true)
					active = false;
				break;

			case THIRD_ITEM:
				handle.copyWithBitmap(thirdItem);				
			
				if(thirdItem.isEmpty() == true)
					active = false;
				break;

			case FOURTH_ITEM:
				handle.copyWithBitmap(fourthItem);			
			
				if(fourthItem.isEmpty() == true)
					active = false;
				break;
		}	

		float alpha = handle.getAlpha();
		p.x = (int) (alpha / 255.0 * 100.0);	
		p.y = handle.isEmpty() ? 0 : savedValue;

		return p;
	}
	
	
	public Bitmap getFirstItemBitmap() {
		return firstItem.getBitmap();
	}


	public Bitmap getSecondItemBitmap() {
		return secondItem.getBitmap();
	}


	public Bitmap getThirdItemBitmap() {
		return thirdItem.getBitmap();
	}


	public Bitmap getFourthItemBitmap() {
		return fourthItem.getBitmap();
	}


	/**
	 * Maps points into photo space and picks two reference positions inside the bitmap (key). It
	 * scales the bitmap so those positions land on two anchor points, then derives the bounding
	 * corners and maps them back to view space.
	 */
	public void placeItem(Bitmap image, int which, ItemView editingItem) {
		try {
			int width = image.getWidth();
			int height = image.getHeight();		
			Matrix invert = new Matrix();		

			// points are changed in place here and restored at the end. If an exception occurs in
			// between, they stay in photo coordinates.
			view.getPhotoMatrix().invert(invert);
			invert.mapPoints(points);

			float x1, x2, y1, y2, angle;
			float dx, dy, d, scale;		

			if(which == SECOND_ITEM) {
				float[] key = { 40.0f, 55.0f, 214.0f, 55.0f };

				d = AppUtil.spacing(key[0], key[1], key[2], key[3]);				
				angle = AppUtil.rotate(points[4], points[5], points[6], points[7]);
				// Scale comes only from the horizontal gap between anchors. For example, if d
				// comes out at 174 and the anchors are 348 apart, scale is 2, so the left corner
				// is 80 left of points[4] and the right corner is (width-214)*2 right of
				// points[6].
				scale = (points[6] - points[4]) / d;

				// Calculate left
				dx = key[0] * scale;
				dy = key[1] * scale;
				x1 = points[4] - dx;
				y1 = points[5] - dy;

				// Calculate right
				dx = (width - key[2]) * scale;
				// The right corner extends past the anchor by the part of the bitmap beyond the
				// second key position, so the full width and height are covered.
				dy = (height - key[3]) * scale;

				x2 = points[6] + dx;
				y2 = points[7] + dy;
			}
			else {
				if(which == FIRST_ITEM) {
					float[] key = { 132.0f, 198.0f, 265.0f, 198.0f };
					
					d = AppUtil.spacing(key[0], key[1], key[2], key[3]);				
					angle = AppUtil.rotate(points[0], points[1], points[2], points[3]);
					scale = (points[2] - points[0]) / d;				

					// Calculate left
					dx = key[0] * scale;
					dy = key[1] * scale;
					x1 = points[0] - dx;
					y1 = points[1] - dy;

					// Calculate right
					dx = (width - key[2]) * scale;
					dy = (height - key[3]) * scale;

					x2 = points[2] + dx;
					y2 = points[3] + dy;
				}
				else if(which == FOURTH_ITEM) {
					float[] key = { 102.0f, 132.0f, 245.0f, 130.0f };
					
					d = AppUtil.spacing(key[0], key[1], key[2], key[3]);				
					angle = AppUtil.rotate(points[0], points[1], points[2], points[3]);
					scale = (points[2] - points[0]) / d;				

					// Calculate left
					dx = key[0] * scale;
					dy = key[1] * scale;
					x1 = points[0] - dx;
					y1 = points[1] - dy;

					// Calculate right
					dx = (width - key[2]) * scale;
					dy = (height - key[3]) * scale;

					x2 = points[2] + dx;
					y2 = points[3] + dy;
				}
				else {
					// Used for the third item and for any other value of which.
					float[] key = { 140.0f, 248.0f, 377.0f, 251.0f };
					
					d = AppUtil.spacing(key[0], key[1], key[2], key[3]);				
					angle = AppUtil.rotate(points[0], points[1], points[2], points[3]);
					scale = (points[2] - points[0]) / d;				

					// Calculate left
					dx = key[0] * scale;
					dy = key[1] * scale;
					x1 = points[0] - dx;
					y1 = points[1] - dy;

					// Calculate right
					dx = (width - key[2]) * scale;
					dy = (height - key[3]) * scale;

					x2 = points[2] + dx;
					y2 = points[3] + dy;
				}
			}

			// Corners are still in photo space here and are mapped back to view space to match the
			// item's drawing coordinates.
			float[] corner = { x1, y1, x2, y2 };

			view.getPhotoMatrix().mapPoints(corner);

			editingItem.setBounds(corner[0], corner[1], corner[2], corner[3]);
			editingItem.setRotation(angle);

			view.getPhotoMatrix().mapPoints(points);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Places the bitmap only when the selected item was empty; otherwise it keeps the bounds and
	 * rotation copied by selectItem. On failure it shows a toast and returns false.
	 */
	public boolean loadHandleImage(String dir) {
		boolean ok = true;
		try {		
			Bitmap img = ResMgr.getBitmapPath(dir, 1);
			
			handle.setBitmap(img, false);

			if(active == false) {
				placeItem(img, selectedItem, handle);
			}

			active = true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			ok = false;
			Toast toast = Toast.makeText(view.context, "Error occurred!", Toast.LENGTH_LONG);
			toast.show(); 
		}

		return ok;
	}


	/**
	 * Alpha is a percentage; 50 becomes (0.5*255) = 127 after truncation. Any item other than 1 to
	 * 3 goes to the fourth item. The alpha and saved value are stored before loading, so they
	 * remain even when it returns false.
	 */
	public boolean loadItem(int item, int saved_value, String dir, int alpha) {
		int index = 0;
		boolean ok = false;

		try {
			ItemView target = null;

			if(item == FIRST_ITEM)
				target = firstItem;
			else if(item == SECOND_ITEM)
				target = secondItem;
			else if(item == THIRD_ITEM)
				target = thirdItem;
			else
				target = fourthItem;	 

			// Store alpha and saved value.
			index = toSlotIndex(item);

			alphas[index] = (int) ((alpha / 100.0f) * 255);		
			savedValues[index] = saved_value;

			// Load it
			Bitmap img = ResMgr.getBitmapPath(dir, 1);
			
			target.setBitmap(img, false);
			target.setAlpha(alphas[index]);			

			placeItem(img, item, target);

			ok = true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return ok;
	}


	/**
	 * Must run after points is set. It maps points through the captured matrix, which is why
	 * placeItem inverts the photo matrix before using them.
	 */
	public void captureMatrix() {
		try {			
			ready = false;

			editing = false;

			selectedItem = -1;

			baseMatrix = new Matrix(view.getPhotoMatrix());

			touchState = NONE;

			// Clear items
			firstItem.clearBitmap();
			secondItem.clearBitmap();
			thirdItem.clearBitmap();
			fourthItem.clearBitmap();

			baseMatrix.mapPoints(points);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Unlike finishSelection(false), this leaves the handle bitmap and the restored value
	 * untouched.
	 */
	public void cancelEdit() {
		try {
			ready = false;
			editing = false;

			selectedItem = -1;
			touchState = NONE;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * The selection is settled first, so an accepted handle is already copied into its item before
	 * the photo is pushed.
	 */
	public void commit(boolean save) {
		try {
			ready = true;
			editing = false;

			if(selectedItem != -1)
				finishSelection(save);

			if(save == true)						
				Helpers.nativeSetPhoto(view.photoBitmap, 2);		
		}
		catch(Exception ex) {
			ex.printStackTrace();	
		}
	}


	/**
	 * Rejecting restores the slot value saved by selectItem and drops the handle bitmap. Accepting
	 * copies the handle into the selected item and resets the handle.
	 */
	public void finishSelection(boolean accept) {
		if(accept == false) {
			// Restore the saved value.
			int index = toSlotIndex(selectedItem);

			savedValues[index] = savedValue;

			handle.clearBitmap();
		}
		else {
			// Copy the handle back to the selected item.
			switch(selectedItem) {
				case FIRST_ITEM:
					firstItem.copyFrom(handle);						   
					break;
				case SECOND_ITEM:
					secondItem.copyFrom(handle);						   
					break;
				case THIRD_ITEM:
					thirdItem.copyFrom(handle);						   
					break;
				case FOURTH_ITEM:
					fourthItem.copyFrom(handle);						   
					break;
			}
			handle.reset();			
		}

		selectedItem = -1; // Previous editing item is ended		
		editing = false;

		view.invalidate();
	}


	/**
	 * Preset index 0 means no item: it stores 0 and clears the handle. Any other index is stored
	 * and its bitmap is loaded into the handle.
	 */
	public void applyPreset(MeraM_Studio.StudioItem preset) {							
		int index = toSlotIndex(selectedItem);

		if(preset.index == 0){
			savedValues[index] = 0;
			handle.clearBitmap();				
		}
		else {				
			savedValues[index] = preset.index;
			loadHandleImage(preset.path);
		}		

		view.invalidate();
	}


	/**
	 * beginDrag presses the handle only while this is true.
	 */
	public void setEditing(boolean enabled) {
		editing = enabled;

		if(selectedItem != -1) {
			handle.setSelected(editing);			
		}

		view.invalidate();
	}


	/**
	 * which is not used; only the handle changes. For example, a value of 40 gives (int)(255*0.4)
	 * = 102.
	 */
	public void setAlpha(int which, int value) {
		if(selectedItem != -1) {
			int alpha = (int) (255 * (value / 100.0));

			handle.setAlpha(alpha);
		}

		view.invalidate();
	}


	/**
	 * Each item is moved from baseMatrix to nextMatrix. Points are undone with the old base before
	 * the base is replaced; reversing that order would leave points in the wrong space.
	 */
	public void updateMatrix(Matrix nextMatrix) {
		try {
			// Update Handle matrix
			handle.transform(baseMatrix, nextMatrix);			

			// Update all items' matrix
			secondItem.transform(baseMatrix, nextMatrix);
			firstItem.transform(baseMatrix, nextMatrix);
			thirdItem.transform(baseMatrix, nextMatrix);
			fourthItem.transform(baseMatrix, nextMatrix);

			Matrix invert = new Matrix();
			baseMatrix.invert(invert);			

			invert.mapPoints(points);			

			nextMatrix.mapPoints(points);			

			// Store new matrix as base matrix
			baseMatrix = new Matrix(nextMatrix);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Draws with the inverse of the photo matrix, that is in photo coordinates. The selected
	 * item's stored copy is drawn, not the handle.
	 */
	public void drawMapped(Canvas canvas) {
		try {
			Matrix matrix = new Matrix();			

			view.getPhotoMatrix().invert(matrix);		

			// Draw the mapped bitmap.
			if(firstItem.isEmpty() == false)
				firstItem.drawWithMatrix(canvas, matrix);
			
			if(secondItem.isEmpty() == false)
				secondItem.drawWithMatrix(canvas, matrix);
			
			if(thirdItem.isEmpty() == false)
				thirdItem.drawWithMatrix(canvas, matrix);
			
			if(fourthItem.isEmpty() == false)
				fourthItem.drawWithMatrix(canvas, matrix);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * facePoints must hold at least 110 floats, because index 109 is read. Anchors 0 and 1 are
	 * midpoints of landmark pairs 36/39 and 42/45; anchors 2 and 3 are landmarks 48 and 54. On a
	 * short array, points stays partly zero and captureMatrix is skipped.
	 */
	public void setFacePoints(float[] facePoints) {
		try {
			points = new float[8];
			
			points[0] = (facePoints[36 * 2] + facePoints[39 * 2]) / 2.0f;
			points[1] = (facePoints[36 * 2 + 1] + facePoints[39 * 2 + 1]) / 2.0f;
			
			points[2] = (facePoints[42 * 2] + facePoints[45 * 2]) / 2.0f;
			points[3] = (facePoints[42 * 2 + 1] + facePoints[45 * 2 + 1]) / 2.0f;
			
			points[4] = facePoints[48 * 2];
			points[5] = facePoints[48 * 2 + 1];
			
			points[6] = facePoints[54 * 2];
			points[7] = facePoints[54 * 2 + 1];
			
			captureMatrix();			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	// ****************************************************************************
	// Touching
	// ****************************************************************************

	private static final int NONE = 0;
	/**
	 * DRAG starts at the first finger down; ZOOM starts when a second pointer goes down and blocks
	 * moveDrag.
	 */
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private int dragPointer = -1;
	private float offsetX;
	private float offsetY;
	private int dragSlot = -1;
	private PointF touchDown = new PointF();

	private int touchState = NONE;

	public void beginDrag(float x, float y) {
		try {			
			dragSlot = -1;
			dragPointer = -1;		
			offsetX = offsetY = 0;

			if(editing == true && selectedItem != -1) {
				handle.pressAt(x, y);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * With a selection, moves reach the handle only while touchState is DRAG.
	 */
	public void moveDrag(float x, float y) {
		try {
			if(selectedItem != -1) {
				if(touchState == DRAG)
					handle.onTouchMove(x, y);			
			}
			else {
				float ox = x - touchDown.x;
				float oy = y - touchDown.y;

				if (dragPointer >= 0) {  // Move
					offsetX = ox;
					offsetY = oy;				
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Ending a touch commits the handle's change when an item is selected.
	 */
	public void endDrag() {
		try {
			if(selectedItem != -1) {				
				handle.commit();
			}
			else {
				dragSlot = -1;
				dragPointer = -1;		
				offsetX = offsetY = 0;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Only ACTION_UP returns the state to NONE. After a second finger touches, moves are ignored
	 * until the last finger lifts.
	 */
	public void onTouchEvent(MotionEvent e) {		
		try {
			switch(e.getAction() & MotionEvent.ACTION_MASK) {
		    case MotionEvent.ACTION_DOWN:
		      touchDown.set(e.getX(), e.getY());
		      
		      beginDrag(e.getX(), e.getY());
		      
		      touchState = DRAG;		     
		      break;
		      
		    case MotionEvent.ACTION_POINTER_DOWN:
		      touchState = ZOOM;
		      break;
		      
		    case MotionEvent.ACTION_MOVE:
		    	if (touchState == DRAG) {
		    		moveDrag(e.getX(), e.getY());
		    	}
		    	
		    	break;
		      
		    case MotionEvent.ACTION_UP: 
		      endDrag();
		      
		      touchState = NONE;		      
		      break;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
