/*
 * Decodes Base64 image data into PNG files cached at three sizes, and offers bitmap helpers for
 * reading bounds, sampling, compressing and saving. processBase64ImageData names each image by a
 * token that Md5Utils derives from the encoded text. It reports IMAGE_IS_READY when a valid file
 * exists for every ImageCacheType, and otherwise queues an ImageDecodeTask on one shared
 * single-thread executor. pendingTasks, keyed by that token, lets later callers for the same data
 * join a running task as listeners instead of starting another. Each task writes temp files,
 * renames them into the per-size folders, removes itself from pendingTasks, then notifies its
 * listeners once and drops them.
 */
package com.elvavo.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

public class ImageHelper {
	private static final String TAG = ImageHelper.class.getSimpleName();

	/**
	 * Created lazily on the first decode request; with one thread, decode tasks run one after
	 * another in submission order.
	 */
	private static ExecutorService decodeExecutor = null;
	/**
	 * Maps an image token to its task; a task removes its own entry near the end of run, and a
	 * finished entry still present is replaced on the next request.
	 */
	private static Hashtable<String, ImageDecodeTask> pendingTasks = new Hashtable<String, ImageHelper.ImageDecodeTask>();

	/**
	 * A file counts as a valid image only when its bounds decode to a positive width and height; a
	 * null path, a directory or a missing file gives false.
	 */
	public static boolean isValidImageFile(File file) {
		if (file != null && file.isFile() && file.exists()) {
			int[] resolution = getImageResolution(file.getPath());
			if (resolution == null || resolution[0] <= 0 || resolution[1] <= 0) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public static int[] getImageResolution(@Nonnull String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the bounds are read, so no pixel memory is allocated and the size comes back in
		// outWidth and outHeight rather than as a bitmap.
		options.inJustDecodeBounds = true;
		int[] xy = null;
		try {
			BitmapFactory.decodeFile(filePath, options);
			// Returned as {width, height}; null only when decoding throws.
			xy = new int[] { options.outWidth, options.outHeight };
		} catch (Exception e) {
			ElvavoLog.error(TAG, "getImageResolution", e);
		}
		return xy;
	}

	public static int[] getImageResolution(@Nonnull byte[] decodedImageData) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		int[] xy = null;
		try {
			BitmapFactory.decodeByteArray(decodedImageData, 0, decodedImageData.length,
					options);
			xy = new int[] { options.outWidth, options.outHeight };
		} catch (Exception e) {
			ElvavoLog.error(TAG, "getImageResolution", e);
		}
		return xy;
	}

	/**
	 * Compress bitmap into Base64 JPEG data, lowering the quality in steps
	 * down to minQuality until the result is shorter than sizeLimit.
	 */
	public static String compressBitmapToBase64(Bitmap bitmap, int sizeLimit,
			int minQuality) {
		// Tries quality 100, 90, 80 and so on, stopping once the Base64 text is shorter than
		// sizeLimit. Example with minQuality 70: at quality 80, doLoop is still true since 70 >=
		// 70; at quality 70 doLoop is false, and if nothing was encoded yet that pass encodes
		// anyway, so the result is over the limit rather than null. A minQuality above 100 encodes
		// once at 100.
		int quality = 100;
		int decrement = 10;
		boolean doLoop = true;
		String image64 = null;
		do {
			doLoop = (quality - decrement >= minQuality);
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, quality, bytestream);

			int byteSize = bytestream.size();
			// The raw byte count is checked first; Base64 text is about a third longer, so bytes
			// that fit may still encode too long, and the loop then goes on to lower quality.
			if ((!doLoop && image64 == null) || byteSize < sizeLimit) {
				byte[] bdata = bytestream.toByteArray();
				image64 = org.jivesoftware.smack.util.Base64.encodeBytes(bdata);
				if (image64.length() < sizeLimit) {
					doLoop = false;
				}
			}

			quality -= decrement;
		} while (quality >= minQuality && doLoop);
		return image64;
	}

	public static int calculateInSampleSize(final int pixelWidth,
			final int pixelHeight, final int reqWidth, final int reqHeight) {
		int inSampleSize = 1;
		// Example: a 2000x1500 image for 500x500 has halves 1000 and 750; 750/1 and 1000/1 both
		// exceed 500, giving 2, then 750/2 = 375 does not, so the result is 2 and the image
		// decodes to 1000x750. An image within the request keeps 1.
		if (pixelHeight > reqHeight || pixelWidth > reqWidth) {
			final int halfHeight = pixelHeight / 2;
			final int halfWidth = pixelWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes the image data, sampled down towards the given size.
	 */
	public static Bitmap decodeSampledBitmap(byte[] decodedImageData,
			int maxWidth, int maxHeight, int forceSampleSize) {
		Bitmap bitmap = null;
		try {
			if (decodedImageData != null) {
				// Get image resolution.
				int[] resolution = getImageResolution(decodedImageData);
				// Null only when reading the bounds threw.
				if (resolution != null) {
					// Prepare decode options.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = false;
					options.inSampleSize = calculateInSampleSize(resolution[0],
							resolution[1], maxWidth, maxHeight);

					// forceSampleSize only raises the sample size: the larger of the computed and
					// forced values is used, and values of 1 or less are ignored.
					if (forceSampleSize > 1) {
						options.inSampleSize = (options.inSampleSize >= forceSampleSize ? options.inSampleSize
								: forceSampleSize);
					}

					// Exceptions anywhere in this method are logged and give a null bitmap.
					bitmap = BitmapFactory.decodeByteArray(decodedImageData, 0,
							decodedImageData.length, options);
				}
			}
		} catch (Exception e) {
			ElvavoLog.error(TAG, e.toString(), e);
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap into the given file with the given format and quality.
	 */
	public static void saveBitmap(File dstFile, Bitmap bitmap,
			CompressFormat format, int quality) throws IOException {
		if (bitmap != null && format != null) {
			// A null bitmap or format skips the write without error and without creating dstFile.
			FileOutputStream fos = new FileOutputStream(dstFile);
			bitmap.compress(format, quality, fos);
			fos.close();
		}
	}

	/**
	 * If image data is larger than sizeLimit, a sampled bitmap will be returned
	 * instead. You must release the returned bitmap with recycle() method.
	 */
	public static Bitmap decodeBase64Bitmap(String encodedImageData,
			int sizeLimitWidth, int sizeLimitHeight, int forceSampleSize) {
		Bitmap bitmap = null;
		// Empty or null text returns null; a Base64 decode failure is logged and also returns
		// null.
		if (!TextUtils.isEmpty(encodedImageData)) {
			try {
				bitmap = decodeSampledBitmap(org.jivesoftware.smack.util.Base64.decode(encodedImageData),
						sizeLimitWidth, sizeLimitHeight, forceSampleSize);
			} catch (Exception e) {
				ElvavoLog.error(TAG, e.toString(), e);
			}
		}
		return bitmap;
	}

	public static String generateImageToken(String base64ThumbnailData) {
		// The token is derived from the whole encoded string, so identical data always maps to the
		// same cache file name.
		return base64ThumbnailData != null ? Md5Utils
				.md5OfString(base64ThumbnailData) : null;
	}

	public static File getCachedImageFile(String imageToken,
			ImageCacheType cacheRoot) {
		// Returns null unless a valid image for this token already sits in the folder for
		// cacheRoot.
		return getCacheFile(imageToken, ElvavoDatabaseHelper.getContext()
				.getCacheDir(), cacheRoot);
	}

	private static File getCacheFile(String imageToken, File rootDir,
			ImageCacheType type) {
		// Cached images live at root/folder/token.png; the folder is not created here, and a file
		// that fails isValidImageFile is treated as absent.
		final File destFile = (!TextUtils.isEmpty(imageToken) && type != null
				&& rootDir != null && rootDir.exists()) ? new File(
				type.getDirectory(rootDir, false), imageToken + ".png") : null;
		return (isValidImageFile(destFile) ? destFile : null);
	}

	private static Hashtable<ImageCacheType, File> getCachedFiles(
			String imageToken, File rootDir) {
		Hashtable<ImageCacheType, File> results = new Hashtable<ImageHelper.ImageCacheType, File>();
		// Only sizes whose cached file is valid are added, so the table's size tells the caller
		// how many sizes are ready.
		if (!TextUtils.isEmpty(imageToken) && rootDir != null
				&& rootDir.exists()) {
			for (ImageCacheType cacheRoot : ImageCacheType.values()) {
				final File destFile = getCacheFile(imageToken, rootDir,
						cacheRoot);
				if (destFile != null) {
					results.put(cacheRoot, destFile);
				}
			}
		}
		return results;
	}

	/**
	 * Uses the app cache directory from ElvavoDatabaseHelper.
	 */
	public static ProcessBase64ImageDataResult processBase64ImageData(
			String encodedImageData, ImageResultListener listener) {
		return processBase64ImageData(encodedImageData, ElvavoDatabaseHelper
				.getContext().getCacheDir(), listener);
	}

	/**
	 * Same as processBase64ImageData with the app cache directory; loadImage and requestImage
	 * below do the same.
	 */
	public static ProcessBase64ImageDataResult processImage(
			String encodedImageData, ImageResultListener listener) {
		return processBase64ImageData(encodedImageData, listener);
	}

	public static ProcessBase64ImageDataResult loadImage(
			String encodedImageData, ImageResultListener listener) {
		return processBase64ImageData(encodedImageData, listener);
	}

	public static ProcessBase64ImageDataResult requestImage(
			String encodedImageData, ImageResultListener listener) {
		return processBase64ImageData(encodedImageData, listener);
	}

	/**
	 * Process base64 encoded image data into cache directory. The given
	 * listener will receive result after cache process finished.
	 */
	public static ProcessBase64ImageDataResult processBase64ImageData(
			String encodedImageData, File cacheRootDir, ImageResultListener listener) {
		// Checks run in order: null data gives ERROR_IMAGE_DATA_INCORRECT, a null directory
		// ERROR_CACHE_DIRECTORY_NOT_FOUND, and an empty token ERROR_GENERATE_IMAGE_TOKEN_FAILURE;
		// otherwise the result is IMAGE_IS_READY or PROCESS_IN_PROGRESS.
		ProcessBase64ImageDataResult outputResult = null;

		if (encodedImageData != null) {
			if (cacheRootDir != null) {
				final String imageToken = generateImageToken(encodedImageData);
				if (!TextUtils.isEmpty(imageToken)) {
					final Hashtable<ImageCacheType, File> cacheFiles = getCachedFiles(
							imageToken, cacheRootDir);
					// Every size must be valid for the ready path; if even one is missing, a task
					// decodes and rewrites all sizes.
					if (ImageCacheType.values().length == cacheFiles.size()) {
						outputResult = ProcessBase64ImageDataResult.IMAGE_IS_READY;
						if (listener != null) {
							// Called at once on the caller's thread, with isNeedNextUpdate false.
							listener.onImageProcessed(true, imageToken,
									cacheFiles, false);
						}
					} else {
						ImageDecodeTask task;
						if (pendingTasks.containsKey(imageToken)) {
							task = pendingTasks.get(imageToken);
						} else {
							task = null;
						}

						// A finished task still in the table is not reused, since it no longer
						// accepts listeners; a fresh task replaces it.
						if (task == null || task.isFinished()) {
							if (decodeExecutor == null) {
								decodeExecutor = Executors
										.newSingleThreadExecutor();
							}
							task = new ImageDecodeTask(imageToken, cacheRootDir,
									encodedImageData);

							if (listener != null) {
								task.addListener(listener);
							}
							pendingTasks.put(imageToken, task);
							decodeExecutor.submit(task);
							outputResult = ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS;
						} else {
							// Joins the running task; addListener drops a null listener and one
							// whose hash code is already registered.
							task.addListener(listener);
							outputResult = ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS;
						}
					}
				} else {
					outputResult = ProcessBase64ImageDataResult.ERROR_GENERATE_IMAGE_TOKEN_FAILURE;
				}
			} else {
				outputResult = ProcessBase64ImageDataResult.ERROR_CACHE_DIRECTORY_NOT_FOUND;
			}
		} else {
			outputResult = ProcessBase64ImageDataResult.ERROR_IMAGE_DATA_INCORRECT;
		}

		// Quick fail for error cases.
		if (outputResult != ProcessBase64ImageDataResult.PROCESS_IN_PROGRESS
				&& outputResult != ProcessBase64ImageDataResult.IMAGE_IS_READY
				&& listener != null) {
			// Only the three error results reach here; the listener learns of the failure at once,
			// with no token or files.
			listener.onImageProcessed(false, null, null, false);
		}
		return outputResult;
	}

	/**
	 * This class will decode encoded image data into image(s) into given folder.
	 */
	private static class ImageDecodeTask implements Runnable {
		private final String tag = ImageDecodeTask.class.getSimpleName();
		/**
		 * Strongly held listeners, kept until run has notified them.
		 */
		private Queue<ImageResultListener> listeners;
		/**
		 * Listeners that asked through isWeakReference to be held weakly; one collected before
		 * notification is skipped.
		 */
		private Queue<WeakReference<ImageResultListener>> weakListeners;
		/**
		 * Hash codes of listeners already added, used by addListener to register each one once.
		 */
		private List<String> notifiedIds;

		/**
		 * Temp PNG files per size, written first and renamed into place only after every size
		 * decoded.
		 */
		private Hashtable<ImageCacheType, File> tempFiles;
		/**
		 * Per-size cache folders built by prepareCacheDirs and read by moveToCache.
		 */
		private Hashtable<ImageCacheType, File> cacheDirs;
		/**
		 * The final cached files handed to listeners; set to null when any step fails.
		 */
		private Hashtable<ImageCacheType, File> resultFiles;

		private String token;
		private File cacheDir;
		private String encodedImageData;

		// Status section.
		private boolean finished = false;

		/**
		 * @param someToken token naming the cached image files
		 * @param cacheRootDir root directory of the image cache
		 * @param encodedImageData base64 encoded image data
		 */
		public ImageDecodeTask(String someToken, File cacheRootDir,
				String encodedImageData) {
			this.token = someToken;
			this.cacheDir = cacheRootDir;
			this.encodedImageData = encodedImageData;

			// addListener runs on caller threads while run iterates these queues on the executor
			// thread, and concurrent queues allow both without concurrent-modification errors.
			this.listeners = new ConcurrentLinkedQueue<ImageHelper.ImageResultListener>();
			this.weakListeners = new ConcurrentLinkedQueue<WeakReference<ImageResultListener>>();

			this.notifiedIds = new ArrayList<String>();

			this.tempFiles = new Hashtable<ImageHelper.ImageCacheType, File>();
			this.cacheDirs = new Hashtable<ImageHelper.ImageCacheType, File>();
			this.resultFiles = new Hashtable<ImageHelper.ImageCacheType, File>();
		}

		public void addListener(ImageResultListener listener) {
			if (!finished && listener != null) {
				// Identity is the hash code as text, so two distinct listeners with equal hash
				// codes count as one and the second is dropped.
				String id = String.valueOf(listener.hashCode());
				if (!notifiedIds.contains(id)) {
					notifiedIds.add(id);
					if (listener.isWeakReference()) {
						weakListeners.add(new WeakReference<ImageHelper.ImageResultListener>(
								listener));
					} else {
						listeners.add(listener);
					}
				}
			}
		}

		@Override
		public void run() {
			// Steps run in a fixed order: folders, temp files, decode every size into its temp
			// file, then rename all into the cache; a failure at any step leaves dataDecoded
			// false.
			boolean dataDecoded = false;
			if (!TextUtils.isEmpty(this.token)) {
				if (prepareCacheDirs()) {
					if (createTempFiles()) {
						if (!TextUtils.isEmpty(this.encodedImageData)) {
							ElvavoLog.debug(tag, "start decode image data for "
									+ token);
							boolean decodeSuccess = true;
							for (ImageCacheType imageCacheType : ImageCacheType
									.values()) {
								// Each size decodes the whole Base64 text again, sampled toward
								// that size's limit; the first failure stops the loop before any
								// rename.
								if (!writeDecodedImage(
										this.tempFiles.get(imageCacheType),
										imageCacheType)) {
									decodeSuccess = false;
									break;
								}
							}

							if (decodeSuccess) {
								decodeSuccess = true;
								for (ImageCacheType imageCacheType : ImageCacheType
										.values()) {
									// This loop does not stop at a failure, so every size is still
									// moved even after one rename fails.
									File result = moveToCache(
											this.tempFiles.get(imageCacheType),
											imageCacheType);
									if (result != null) {
										this.resultFiles.put(imageCacheType,
												result);
									} else {
										decodeSuccess = false;
									}
								}

								if (decodeSuccess) {
									ElvavoLog.debug(tag,
											"decode image data success");
									dataDecoded = true;
								}
							}
							ElvavoLog.debug(tag, "finish decode image data for "
									+ token);
						} else {
							ElvavoLog.debug(tag,
									"encodedImageData is empty?");
						}
						// Runs whether or not decoding worked; renamed files are no longer at
						// their temp path, so only leftovers are deleted.
						deleteTempFiles();
					} else {
						ElvavoLog.debug(tag, "build temp files failure");
					}
				} else {
					ElvavoLog.debug(tag, "build cache directory failure");
				}
			}

			if (!dataDecoded) {
				// Listeners get null files on any failure rather than a partial table.
				this.resultFiles = null;
			}
			
			// Removed before notifying, so a request arriving now either finds the cached files or
			// starts a new task instead of joining this one.
			if (!TextUtils.isEmpty(token) && pendingTasks.containsKey(token)) {
				pendingTasks.remove(token);
			}

			// Stop accepting new listeners.
			this.finished = true;

			// Notify all components that image token result.
			boolean isNeedReceiveUpdate = false;

			// Strong listeners are called before weak ones; once any listener returns true, every
			// later listener is called with isNeedNextUpdate true. An exception from one listener
			// is logged and the rest are still called.
			if (this.listeners.size() > 0) {
				for (ImageResultListener listener : this.listeners) {
					boolean isNeedNextUpdate = false;
					try {
						isNeedNextUpdate = listener.onImageProcessed(
								dataDecoded, token, resultFiles,
								isNeedReceiveUpdate);
					} catch (Exception e) {
						ElvavoLog.error(tag, e.toString(), e);
					}
					isNeedReceiveUpdate = isNeedNextUpdate ? true
							: isNeedReceiveUpdate;
				}
			}

			if (this.weakListeners.size() > 0) {
				for (WeakReference<ImageResultListener> listener : this.weakListeners) {
					// A listener already collected is skipped and does not affect the flag.
					ImageResultListener listenerInstance = listener.get();
					if (listenerInstance != null) {
						boolean isNeedNextUpdate = false;
						try {
							isNeedNextUpdate = listenerInstance
									.onImageProcessed(dataDecoded, token,
											resultFiles, isNeedReceiveUpdate);
						} catch (Exception e) {
							ElvavoLog.error(tag, e.toString(), e);
						}

						if (isNeedNextUpdate) {
							isNeedReceiveUpdate = true;
						}
					}
				}
			}

			// Clear listener queues.
			this.listeners.clear();
			this.weakListeners.clear();
		}

		public boolean isFinished() {
			return finished;
		}

		/**
		 * Build cache folders and sub-folders under the task's root directory.
		 * 
		 * @return Build success or not.
		 */
		private boolean prepareCacheDirs() {
			// The root must be an existing directory. Each size folder is created if missing, and
			// one that still does not exist makes the result false, though the remaining folders
			// are still attempted.
			boolean buildCacheDirSuccess = false;
			if (this.cacheDir != null && this.cacheDir.isDirectory()) {
				buildCacheDirSuccess = true;
				for (ImageCacheType cacheRoot : ImageCacheType.values()) {
					File newDir = cacheRoot.getDirectory(this.cacheDir, true);
					if (newDir != null) {
						this.cacheDirs.put(cacheRoot, newDir);
						if (buildCacheDirSuccess && !newDir.exists()) {
							buildCacheDirSuccess = false;
						}
					}
				}
			} else {
				ElvavoLog.debug(tag, "directory is incorrect?");
			}
			return buildCacheDirSuccess;
		}

		/**
		 * Decode encoded string into given file.
		 * 
		 * @return Decode and save success or not.
		 */
		private boolean writeDecodedImage(File tempImageFile,
				ImageCacheType imageCacheType) {
			// A forced sample size of 1 leaves only calculateInSampleSize's power of two. Example:
			// a 2000x1500 image for MICRO (96) doubles to 8 while 750 and 1000 divided by it
			// exceed 96, decoding to about an eighth of each side.
			boolean buildCacheREsult = true;
			if (tempImageFile != null && imageCacheType != null) {
				Bitmap rawDecodedImage = ImageHelper
						.decodeBase64Bitmap(this.encodedImageData,
								imageCacheType.getSizeLimit(),
								imageCacheType.getSizeLimit(), 1);
				if (rawDecodedImage != null) {
					try {
						saveBitmap(tempImageFile, rawDecodedImage,
								CompressFormat.PNG, 100);
					} catch (Exception e) {
						ElvavoLog.error(tag, e.toString(), e);
						buildCacheREsult = false;
					}

					// The bitmap is recycled whether or not saving succeeded, freeing its pixels
					// before the next size is decoded.
					if (!rawDecodedImage.isRecycled()) {
						try {
							rawDecodedImage.recycle();
						} catch (Exception e) {
							ElvavoLog.debug(tag,
									"Error on recycle image, " + e.toString());
						}
					}
				} else {
					ElvavoLog.debug(tag, "decode bitmap failure");
					buildCacheREsult = false;
				}
			} else {
				ElvavoLog.debug(tag,
						"tempImageFile/imageCacheType is null?");
				buildCacheREsult = false;
			}
			return buildCacheREsult;
		}

		/**
		 * Move tmp image file into cache folder.
		 * 
		 * @return The cached file, or null on failure.
		 */
		private File moveToCache(File tmpImageFile, ImageCacheType cacheRoot) {
			File resultFile = null;
			if (tmpImageFile != null && tmpImageFile.exists()
					&& cacheRoot != null) {
				if (this.cacheDirs.containsKey(cacheRoot)) {
					File cacheFolder = this.cacheDirs.get(cacheRoot);
					if (cacheFolder.exists()) {
						// Any earlier file for this token is deleted before the rename; the delete
						// result is only logged, and only a successful rename yields a file.
						File cacheFile = new File(cacheFolder, this.token
								+ ".png");
						if (cacheFile.exists()) {
							boolean deleteOldResult = cacheFile.delete();
							ElvavoLog.debug(tag, "delete old file:" + cacheFile.getPath() + " "
									+ deleteOldResult);
						}

						if (tmpImageFile.renameTo(cacheFile)) {
							resultFile = cacheFile;
						}
					} else {
						resultFile = null;
						ElvavoLog.debug(tag, "Cache Directory not exists (" + cacheRoot.name()
								+ ")?");
					}
				} else {
					ElvavoLog.debug(tag, "Cache Directory not found (" + cacheRoot.name() + ")?");
				}
			}
			return resultFile;
		}

		/**
		 * Build temporary image files for save newly output files, prevent
		 * possible problem on doing resolution down-scale.
		 * 
		 * @return Build success or not.
		 */
		private boolean createTempFiles() {
			// Stops at the first size whose temp file cannot be created, returning false.
			boolean buildTmpSuccess = false;
			if (this.cacheDir != null && this.cacheDir.isDirectory()) {
				buildTmpSuccess = true;
				for (ImageCacheType imageCacheType : ImageCacheType.values()) {
					// The temp file is made inside the size's own folder, so the later rename
					// stays within that folder.
					File tempImage = imageCacheType.createTempFile(this.cacheDir);
					if (tempImage != null) {
						this.tempFiles.put(imageCacheType, tempImage);
					} else {
						buildTmpSuccess = false;
						break;
					}
				}
			} else {
				ElvavoLog.debug(tag, "directory is incorrect?");
			}
			return buildTmpSuccess;
		}
		
		/**
		 * Clean up temporary files for current task.
		 */
		private void deleteTempFiles() {
			// Only sizes that got a temp file are checked.
			for (ImageCacheType imageCacheType : ImageCacheType.values()) {
				if (this.tempFiles.containsKey(imageCacheType)) {
					File tempImage = this.tempFiles.get(imageCacheType);
					if (tempImage != null && tempImage.exists()) {
						boolean deleteResult = tempImage.delete();
						ElvavoLog.debug(tag, "delete tempImageFile["
								+ imageCacheType.name() + "] " + deleteResult);
					}
				}
			}
		}

	}

	/**
	 * Receives a task's outcome: result is false on any failure, and cachedFiles maps each size to
	 * its file or is null on failure. isNeedNextUpdate is true when an earlier listener of the
	 * same task returned true, and the return value feeds that flag for later listeners.
	 */
	public interface ImageResultListener {
		boolean onImageProcessed(boolean result, String token,
				Hashtable<ImageCacheType, File> cachedFiles,
				boolean isNeedNextUpdate);

		/**
		 * True makes the task hold the listener through a WeakReference, so it may be collected
		 * before decoding ends and is then not called.
		 */
		boolean isWeakReference();
	}

	public enum ProcessBase64ImageDataResult {
		IMAGE_IS_READY, PROCESS_IN_PROGRESS, ERROR_IMAGE_DATA_INCORRECT, ERROR_CACHE_DIRECTORY_NOT_FOUND, ERROR_GENERATE_IMAGE_TOKEN_FAILURE;
	}

	public enum ImageCacheType {
		/**
		 * Each size has a folder name under the cache root and a pixel limit used as the decode
		 * target for both width and height; sampling only halves, so decoded sides are at least
		 * about half the limit wherever the limit is exceeded.
		 */
		FULL("full", 512), MINI("mini", 256), MICRO("micro", 96);

		private int mSizeLimit;
		private String mFolderName;

		ImageCacheType(String folderName, int sizeLimit) {
			mFolderName = folderName;
			mSizeLimit = sizeLimit;
		}

		public File getDirectory(File root, boolean createIfNeeded) {
			File dir = null;
			if (root != null) {
				// An empty folder name would put that size directly in the root.
				dir = TextUtils.isEmpty(mFolderName) ? root : new File(root,
						mFolderName);
			}
			if (dir != null && createIfNeeded && !dir.exists()) {
				// The mkdirs result is only logged; callers check exists afterwards.
				boolean result = dir.mkdirs();
				ElvavoLog.debug(TAG, "Build dir " + dir.getAbsolutePath()
						+ ", result:" + result);
			}
			return dir;
		}

		public File createTempFile(File root) {
			File tempFile = null;
			// The folder is created first so the temp file can be made there.
			File parentDir = getDirectory(root, true);
			if (parentDir != null && parentDir.exists()) {
				try {
					tempFile = File.createTempFile("IMG_", ".png", parentDir);
				} catch (Exception e) {
					ElvavoLog.error(TAG, "Error on create tempFile:"
							+ e.toString(), e);
				}
			}
			return tempFile;
		}

		public int getSizeLimit() {
			return mSizeLimit;
		}
	}
}
