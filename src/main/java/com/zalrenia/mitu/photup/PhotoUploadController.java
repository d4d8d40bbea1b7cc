package com.zalrenia.mitu.photup;

import android.content.Context;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.photup.events.PhotoSelectionAddedEvent;
import com.zalrenia.mitu.photup.events.PhotoSelectionRemovedEvent;
import com.zalrenia.mitu.photup.events.UploadsModifiedEvent;
import com.zalrenia.mitu.photup.model.PhotoUpload;
import com.zalrenia.mitu.photup.util.PhotoUploadDatabaseHelper;
import com.zalrenia.mitu.utils.MyLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for a list of {@link PhotoUpload} objects. This class
 * handles saving the list and checking things with the list, such as
 * removing objects that are no longer valid.<br/>
 * It can also post EventBus events about the state of the lists it tracks.
 * 
 */
public class PhotoUploadController {

	private final ArrayList<PhotoUpload> mSelectedPhotoList;
	private final ArrayList<PhotoUpload> mUploadingList;
	
	private final Context mContext;
	
	/**
	 * Convenience method that uses the provided context to first get the application object and
	 * then fetch an instance of this class from it.
	 * 
	 * @param context The context to fetch the application and instance from.
	 * @return The controller instance tied to the provided application.
	 */
	@SuppressWarnings("javadoc")
	public static PhotoUploadController getFromContext(Context context) {
		return MiTuApplication.getApplication(context).getPhotoUploadController();
	}

	/**
	 * Removes invalid items from the list and from the database, and returns them, or null when
	 * every item is valid.
	 */
	private static List<PhotoUpload> checkListForInvalid(Context context,
			List<PhotoUpload> list) {
		List<PhotoUpload> toBeRemoved = null;
		for (PhotoUpload upload : list) {
			if (!upload.isValid(context)) {

				if (toBeRemoved == null) {
					toBeRemoved = new ArrayList<PhotoUpload>();
				}
				toBeRemoved.add(upload);
			}
		}
		if (null != toBeRemoved) {
			list.removeAll(toBeRemoved);
			PhotoUploadDatabaseHelper.deleteFromDatabase(context, toBeRemoved);
		}
		return toBeRemoved;
	}

	/**
	 * Controller for the selected and uploading media lists.
	 * 
	 * @param context Used for database access.
	 */
	public PhotoUploadController(Context context) {
		mContext = context;
		mSelectedPhotoList = new ArrayList<PhotoUpload>();
		mUploadingList=new ArrayList<PhotoUpload>();
	}

	/**
	 * Attempts to add a selection to the list. The selection is added only if it is not already
	 * in the list; it is also removed from the uploading list.
	 * 
	 * @param selection The selection to add.
	 * @return <code>true</code> if added, <code>false</code> otherwise.
	 */
	public synchronized boolean addSelection(PhotoUpload selection) {
		final boolean result;
		if (mSelectedPhotoList.contains(selection)) {
			result = false;
		} else {
			int k;
			// Keep the list ordered by descending original photo URI.
			for (k = 0;k < mSelectedPhotoList.size(); ++k) {
				// Stops at the first entry whose URI sorts below the new one, so inserting "b"
				// into [c, a] gives k = 1 and [c, b, a].
				if(mSelectedPhotoList.get(k).getOriginalPhotoUri().compareTo(selection.getOriginalPhotoUri()) < 0)
					break;
			}
			MyLog.i("k=" + k);
			// State 1 is set on selection; removal and clearing set it back to 0.
			selection.setUploadState(1);
			mSelectedPhotoList.add(k,selection);
			PhotoUploadDatabaseHelper.saveToDatabase(mContext, selection);
			postEvent(new PhotoSelectionAddedEvent(selection));
			result = true;
		}
		// Runs whether or not the selection was added, so a selection already present is still
		// taken out of the uploading list.
		if(mUploadingList.contains(selection)){
			mUploadingList.remove(selection);
			postEvent(new UploadsModifiedEvent());
		}
		return result;
	}
	/**
	 * Clear the list of selected items.
	 */
	public synchronized void clearSelected() {
		if (!mSelectedPhotoList.isEmpty()) {
			PhotoUploadDatabaseHelper.deleteAllSelected(mContext);
			for(PhotoUpload u:mSelectedPhotoList){
				u.setUploadState(0);
			}
			// Copied before clearing so the removal event still carries the cleared items.
			final List<PhotoUpload> eventResult = new ArrayList<PhotoUpload>(
					mSelectedPhotoList);
			mSelectedPhotoList.clear();
			postEvent(new PhotoSelectionRemovedEvent(eventResult));
		}
	}
	/**
	 * @return The list of selected media.
	 */
	public synchronized List<PhotoUpload> getSelected() {
		checkSelectedForInvalid(true);
		// Invalid items are dropped first, and a copy is returned so callers cannot change the
		// controller's list.
		return new ArrayList<PhotoUpload>(mSelectedPhotoList);
	}
	
	/**
	 * @return The total count of selected media.
	 */
	public synchronized int getSelectedCount() {
		return mSelectedPhotoList.size();
	}
	
	/**
	 * @return <code>true</code> if selections have been made, <code>false</code> otherwise.
	 */
	public synchronized boolean hasSelections() {
		return !mSelectedPhotoList.isEmpty();
	}
	/**
	 * @param selection The selection to check.
	 * @return Whether or not the selection is currently selected.
	 */
	public synchronized boolean isSelected(PhotoUpload selection) {
		return mSelectedPhotoList.contains(selection);
	}
	/**
	 * Remove a single selection from the list.
	 * @param selection The selection to remove.
	 * @return <code>true</code> if successful delete, <code>false</code> otherwise.
	 */
	public boolean removeSelection(PhotoUpload selection) {
		final boolean result;
		// Only the list removal holds the lock; the database delete, state reset and event run
		// outside it.
		synchronized (this) {
			result = mSelectedPhotoList.remove(selection);
		}
		if (result) {
			PhotoUploadDatabaseHelper.deleteFromDatabase(mContext, selection);
			selection.setUploadState(0);
			postEvent(new PhotoSelectionRemovedEvent(selection));

		}
		return result;
	}
	/**
	 * Reset the entire state of the photo upload model.
	 */
	public void reset() {
		PhotoUpload.clearCache();
		// The cache is cleared before the lock is taken, and the database file is deleted after
		// the lock is released.
		synchronized (this) {
			mSelectedPhotoList.clear();
			mUploadingList.clear();
		}
		mContext.deleteDatabase("photup.db");
	}

	
	/**
	 * Checks the current selection list to ensure that all selected items are valid.
	 * If they weren't previously, they are removed.
	 * 
	 */
	private void checkSelectedForInvalid(boolean sendEvent) {
		if (!mSelectedPhotoList.isEmpty()) {
			// Only the invalid items leave the database; the valid selections stay saved.
			final List<PhotoUpload> removedUploads = checkListForInvalid(mContext,mSelectedPhotoList);
			// removedUploads is null when nothing was invalid, so no event is posted then.
			if (sendEvent && null != removedUploads) {
				postEvent(new PhotoSelectionRemovedEvent(removedUploads));
			}
		}
	}

	/**
	 * Checks the current uploading list to ensure that all uploading items are valid.
	 * If they weren't previously, they are removed.
	 * 
	 */
	private void checkUploadsForInvalid(boolean sendEvent) {
		if (!mUploadingList.isEmpty()) {
			final List<PhotoUpload> removedUploads = checkListForInvalid(mContext,
					mUploadingList);
			PhotoUploadDatabaseHelper.deleteAllSelected(mContext);
			// Posts a generic modification event rather than one listing the removed items.
			if (sendEvent && null != removedUploads) {
				postEvent(new UploadsModifiedEvent());
			}
		}
	}

	private void postEvent(final Object event) {

		EventBus.getDefault().post(event);
	}


}
