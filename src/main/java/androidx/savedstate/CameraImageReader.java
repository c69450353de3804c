package androidx.savedstate;

import android.media.Image;
import android.media.ImageReader;
import android.text.TextUtils;
import android.view.Surface;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import camera.AndroidImageProxy;
import camera.DynamicRange;
import camera.ImageAvailableAdapter;
import camera.ImageProxy;

import imaging.ImageAvailableListener;
import imaging.ImageReaderProxy;

import executors.CameraExecutors;

import support.ImagePlane;
import logging.TaskStatusUtils;
import agent.Checks;
import constraints.ConstraintProvider;

/**
 * Wraps an ImageReader. Every access to the wrapped reader happens while holding mLock, so calls
 * from different threads run one at a time.
 */
public final class CameraImageReader implements ImageReaderProxy {

    /**
     * Lock for synchronizing operations.
     */
    public Object mLock;

    /**
     * Stored as Object and cast to ImageReader on each use. Storing any other type fails with
     * ClassCastException on the first call.
     */
    public Object mImageReader;

    /**
     * True after construction and after clearImageListener. False only while a listener installed
     * by setOnImageAvailableListener is in place.
     */
    public boolean mListenerCleared;

    /**
     * Creates a new instance of {@link CameraImageReader} wraps around a {@link ImageReader}.
     *
     * @param imageReader The {@link ImageReader} to wrap.
     */
    public CameraImageReader(ImageReader imageReader) {
        mLock = new Object();
        // No listener is set on the reader yet, so the wrapper starts in the cleared state.
        this.mListenerCleared = true;

        mImageReader = imageReader;
    }

    /**
     * Return if an outputDynamicRange can be satisfied by the candidate dynamic range.
     */
    public static boolean isCompatible(DynamicRange outputDynamicRange,
            DynamicRange candidateDynamicRange) {
        // The candidate must be fully specified; only the output range may leave format or bit
        // depth open.
        Checks.checkState(
                "Fully specified range is not actually fully specified.",
                candidateDynamicRange.isFullySpecified());

        // Output format 2 never accepts a candidate of format 1; any other output format
        // except 0 must match the candidate exactly.
        if (outputDynamicRange.format == 2
                && candidateDynamicRange.format == 1) {
            return false;
        } else if (outputDynamicRange.format != 2
                && outputDynamicRange.format != 0
                && outputDynamicRange.format != candidateDynamicRange.format) {
            return false;
        }

        // Bit depth must be either unspecified (0) or exactly match the candidate.
        if (outputDynamicRange.bitDepth != 0
                && outputDynamicRange.bitDepth != candidateDynamicRange.bitDepth) {
            return false;
        }

        return true;
    }

    /**
     * Returns if a candidate {@link DynamicRange} is allowed under the given constraints.
     *
     * @param outputDynamicRange    The {@link DynamicRange} which will be used as output.
     * @param candidateDynamicRange The candidate {@link DynamicRange}.
     * @param constraints           The constraints to apply.
     */
    public static boolean isCandidateAllowed(DynamicRange outputDynamicRange,
            DynamicRange candidateDynamicRange, HashSet<DynamicRange> constraints) {
        // If the candidate isn't in the constraints, then it's never allowed
        if (!constraints.contains(candidateDynamicRange)) {
            // Membership is checked before compatibility, so a compatible range outside the
            // constraints is still rejected. The lookup depends on DynamicRange equality and
            // hashing.
            TaskStatusUtils.logDebug("DynamicRangeResolver",
                    "Candidate Dynamic range is not within constraints.\nDynamic range to resolve:"
                    + "\n  " + outputDynamicRange + "\nCandidate dynamic range:"
                    + "\n  " + candidateDynamicRange);
            return false;
        }

        return isCompatible(outputDynamicRange, candidateDynamicRange);
    }

    /**
     * Resolves the output dynamic range against the candidate dynamic ranges.
     *
     * <p>Candidates are checked in iteration order, and the first one allowed under the
     * constraints is returned.
     *
     * @param outputDynamicRange     The {@link DynamicRange} which will be used as output.
     * @param candidateDynamicRanges Candidates which can be used to resolve the dynamic range.
     * @param constraints            The constraints to apply.
     * @return The first allowed candidate, or {@code null} if the output format is 1 or no
     *         candidate fits.
     */
    public static DynamicRange resolveDynamicRange(DynamicRange outputDynamicRange,
            LinkedHashSet<DynamicRange> candidateDynamicRanges,
            HashSet<DynamicRange> constraints) {

        // An output dynamic range of format 1 is not resolved.
        if (outputDynamicRange.format == 1) {
            return null;
        }


        // The LinkedHashSet keeps the caller's insertion order, so that order sets priority: the
        // earliest allowed candidate wins.
        for (DynamicRange candidateDynamicRange : candidateDynamicRanges) {
            // A null or partly specified candidate is rejected here instead of failing later
            // inside isCompatible.
            Checks.checkNotNull(candidateDynamicRange,
                    "Fully specified DynamicRange cannot be null.");
            Checks.checkState(
                    "Fully specified DynamicRange must have fully defined encoding.",
                    candidateDynamicRange.isFullySpecified());

            // Candidates of format 1 are skipped.
            if (candidateDynamicRange.format == 1) {
                continue;
            }

            if (isCandidateAllowed(outputDynamicRange, candidateDynamicRange,
                    constraints)) {
                return candidateDynamicRange;
            }
        }

        // Reached when the candidate set is empty, or when every candidate is skipped or
        // disallowed.
        return null;
    }

    /**
     * Updates a list of constraints with a new {@link DynamicRange}.
     */
    public static void applyConstraints(
            HashSet<DynamicRange> currentConstraints,
            DynamicRange dynamicRangeToAdd,
            ImagePlane imagePlane) {
        Checks.checkState(
                "Cannot update already-empty constraints.",
                !currentConstraints.isEmpty());

        // The plane's provider must be a ConstraintProvider; any other type fails this cast.
        Set<DynamicRange> newConstraints = ((ConstraintProvider) imagePlane.constraintProvider)
                .getConstraints(dynamicRangeToAdd);

        // Shortcut if no constraints to apply
        if (newConstraints.isEmpty()) {
            // An empty constraint set means no restriction, so the current set is left unchanged.
            return;
        }

        // The snapshot is taken before retainAll changes the set, so the error message can list
        // the constraints as they were.
        Set<DynamicRange> copyOfInitialConstraints = new HashSet<>(currentConstraints);
        currentConstraints.retainAll(newConstraints);
        // Disjoint sets cannot be combined. The exception is thrown after retainAll, so the
        // caller's set is already empty at that point.
        if (currentConstraints.isEmpty()) {
            String currentConstraintsStr = TextUtils.join("\n  ", newConstraints);
            String initialConstraintsStr = TextUtils.join("\n  ", copyOfInitialConstraints);
            throw new IllegalArgumentException(
                    "Constraints of dynamic range cannot be combined with existing constraints."
                    + "\nDynamic range:\n  " + dynamicRangeToAdd + "\nConstraints:\n  "
                            + currentConstraintsStr + "\nExisting constraints:\n  "
                            + initialConstraintsStr);
        }
    }

    /**
     * Acquires the next image.
     *
     * <p>See {@link ImageReader#acquireNextImage} for more details.
     *
     * @return The next image from the image reader queue, or null.
     */
    @Override
    public ImageProxy acquireNextImage2() {
        // Acquiring under the lock keeps close() from running while an image is being taken.
        synchronized (mLock) {
            Image image = null;
            try {
                // Yields null when no image is queued.
                image = ((ImageReader) mImageReader).acquireNextImage();
            } catch (RuntimeException e) {
                // An uninitialized reader context is treated like an empty queue and
                // yields null; any other exception is rethrown.
                if (!"ImageReaderContext is not initialized".equals(e.getMessage())) {
                    throw e;
                }
            }

            if (image != null) {
                return new AndroidImageProxy(image);
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void clearImageListener() {
        synchronized (mLock) {
            // The flag changes under the same lock as the detach, so other locked calls never see
            // the two out of step.
            this.mListenerCleared = true;
            ((ImageReader) mImageReader).setOnImageAvailableListener(null, null);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void close() {
        // Closing under the lock means no acquire or getter runs against a reader that is half
        // closed.
        synchronized (mLock) {
            ((ImageReader) mImageReader).close();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int getWidth() {
        synchronized (mLock) {
            return ((ImageReader) mImageReader).getWidth();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int getHeight() {
        synchronized (mLock) {
            return ((ImageReader) mImageReader).getHeight();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public ImageProxy acquireLatestImage() {
        synchronized (mLock) {
            Image image = null;
            try {
                // Unlike acquireNextImage, this drops any older queued images and returns only the
                // newest.
                image = ((ImageReader) mImageReader).acquireLatestImage();
            } catch (RuntimeException e) {
                // An uninitialized reader context is treated like an empty queue and
                // yields null; any other exception is rethrown.
                if (!"ImageReaderContext is not initialized".equals(e.getMessage())) {
                    throw e;
                }
            }

            if (image != null) {
                return new AndroidImageProxy(image);
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int getMaxImages() {
        synchronized (mLock) {
            return ((ImageReader) mImageReader).getMaxImages();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public Surface getSurface() {
        synchronized (mLock) {
            return ((ImageReader) mImageReader).getSurface();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public int getImageFormat() {
        synchronized (mLock) {
            return ((ImageReader) mImageReader).getImageFormat();
        }
    }

    /**
     * {@inheritDoc}.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setOnImageAvailableListener(ImageAvailableListener listener,
            Executor userExecutor) {
        synchronized (mLock) {
            // Cleared before the new listener is installed. The call replaces any listener set
            // earlier.
            this.mListenerCleared = false;
            // The adapter receives this reader, the caller's executor and the listener. The
            // reader's own callbacks go through the background executor.
            ImageAvailableAdapter imageAvailableAdapter = new ImageAvailableAdapter(
                    this, userExecutor, listener);
            ((ImageReader) mImageReader).setOnImageAvailableListener(imageAvailableAdapter,
                    CameraExecutors.backgroundExecutor());
        }
    }

    /**
     * Creates an instance without a lock or a wrapped reader.
     */
    public CameraImageReader() {}
}
