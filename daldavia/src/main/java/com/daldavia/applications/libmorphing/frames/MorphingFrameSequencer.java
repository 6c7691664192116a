/*
 * Turns the ordered list of image models into a numbered sequence of morphing frames, rendered in
 * parallel on a pool of worker threads. doMorphing queues doMorphingInternal on the pool. That run
 * walks consecutive image pairs, schedules one frame-producing task per step, and hands each
 * finished frame to a pace worker built from the run's context. For each pair a frame creator is
 * chosen, either normal or face detection with a fade to or from black, and it is cached in a
 * concurrent map shared by all of the run's tasks. The frame indexes produced must match
 * getNumTotalFrames, because the pace worker is given that count.
 */
package com.daldavia.applications.libmorphing.frames;

import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.contexts.holder.ApplicationCtxHolder;
import com.daldavia.applications.libmorphing.frames.context.FrameSequenceContext;
import com.daldavia.applications.libmorphing.frames.framebuilder.MorphingFrameCreatorBase;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.FaceDetectionTransitionMorphingFrameCreator;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.FadingToBlack;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.MorphingTransition;
import com.daldavia.applications.libmorphing.frames.framebuilder.impl.NormalTransitionMorphingFrameCreator;
import com.daldavia.applications.libmorphing.frames.runnable.MorphingFramesConsumtionPace;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.delaunay.triangulation.quadedge.DelaunaySubdivision;
import com.daldavia.delaunay.triangulation.quadedge.helpers.DelaunayTriangleBrowser;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.executor.ExecutorInterface;
import com.daldavia.general.executor.worker.PullOfExecutorWorkers;
import com.daldavia.general.getters.LazyHolder;
import com.daldavia.general.number.IntegerFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.GeometricTriangle;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphingFrameSequencer extends ApplicationCtxHolder
{
  private final static Logger LOGGER = LoggerFactory.getLogger( MorphingFrameSequencer.class );

  /**
   * Frames per transition between two consecutive images, so a transition's fractions step by
   * 1/120 from 0 up to 119/120.
   */
  protected static final int NUM_STEPS_PER_TRANSITION = 120;

  /**
   * Built on getMasterTriangles, and its get is handed to NormalTransitionMorphingFrameCreator as
   * the supplier of master triangles.
   */
  protected LazyHolder<List<GeometricTriangle>> masterTrianglesGetter;

  /**
   * Created once, in the constructor. Each run's frame tasks and its pace worker go through this
   * pool, and doMorphingInternal stops the pool when the run ends.
   */
  protected PullOfExecutorWorkers _pullOfWorkers;

  public MorphingFrameSequencer(MorphingEditorApplicationContext appliCtx) {
    super( appliCtx );
    this._pullOfWorkers = createPullOfWorkers();
    masterTrianglesGetter = new LazyHolder<>( this::getMasterTriangles );
  }

  protected int max( int v1, int v2 )
  {
    return IntegerFunctions.max(v1, v2);
  }

  protected int limit( int value, int min, int max )
  {
    return IntegerFunctions.limit(value, min, max);
  }

  protected int getNumThreads() {
    return getAppliCtx().getAppliConf().getNumThreads();
  }

  /**
   * The pool gets the configured number of threads and uses the same number as its cap on pending
   * executors. It is started before the constructor returns.
   */
  protected PullOfExecutorWorkers createPullOfWorkers() {
    int numMaxThreads = getNumThreads();

    PullOfExecutorWorkers result = new PullOfExecutorWorkers( "Morphing simulation" );
    result.init(numMaxThreads);
    result.setMaxNumberOfPendingExecutors(numMaxThreads);
    result.start();

    return result;
  }

  public PullOfExecutorWorkers getPullOfWorkers() {
    return _pullOfWorkers;
  }

  public <RR> void addPendingExecutor( ExecutionFunctions.UnsafeFunction<RR> function, Consumer<RR> callback )
  {
    getPullOfWorkers().addPendingExecutor( function, callback );
  }

  public void addPendingExecutor( ExecutorInterface executor )
  {
    getPullOfWorkers().addPendingExecutor( executor );
  }

  protected void addPendingNonStopableExecutor( Runnable executor )
  {
    getPullOfWorkers().addPendingNonStopableExecutor( executor );
  }

  protected void stopExecutors()
  {
    getPullOfWorkers().stopExecutors();
  }

  @Override
  protected MorphingEditorApplicationContext getAppliCtx() {
    return appliCtx;
  }

  public List<MorphingImageModel> getImageModelListCopy() {
    return getAppliCtx().getImageModelListCopy();
  }

  protected FrameCreatorKey createFrameCreatorKey( String image1, String image2 ) {
    return new FrameCreatorKey( image1, image2 );
  }

  protected NullFunctions getNullFunctions() {
    return NullFunctions.instance();
  }

  protected <CC, RR> RR getIfNotNull( CC obj, Function<CC, RR> getter ) {
    return getNullFunctions().getIfNotNull( obj, getter );
  }

  protected <CC, RR> RR getIfNotNull( CC obj, Function<CC, RR> getter, RR defaultValue ) {
    return getNullFunctions().getIfNotNull( obj, getter, defaultValue );
  }

  /**
   * A missing transition counts as not being the tested kind, through the false default.
   */
  protected boolean isParticularTransition( MorphingTransition morphingTransition, Function<MorphingTransition, Boolean> getter ) {
    return getIfNotNull( morphingTransition, getter, false );
  }

  protected MorphingImageModel getImageModel( String imageName ) {
    return getAppliCtx().getImageModel( imageName );
  }

  protected String getMasterImageName() {
    return getAppliCtx().getMorphingProjectModel().getMasterImageName();
  }

  protected MorphingTransition getMorphingTransition( String imageName ) {
    return getIfNotNull( getImageModel( imageName ), MorphingImageModel::getFollowingTransition );
  }

  protected boolean isParticularTransition( String imageName, Function<MorphingTransition, Boolean> getter ) {
    return isParticularTransition( getMorphingTransition( imageName ), getter );
  }

  protected boolean isNormalTransition( String imageName1 ) {
    return isParticularTransition( imageName1, MorphingTransition::isNormal );
  }

  protected boolean isFaceDetectionTransition( String imageName1 ) {
    return isParticularTransition( imageName1, MorphingTransition::isFaceDetection );
  }

    /**
     * Returns the proper frame creator, either using face detection transition or
     * normal transition.
     *
     * @param imageName1   image name of first image in transition
     * @param imageName2 image name of second image in transition
     */
  protected MorphingFrameCreatorBase buildFrameCreator( String previousImageName, String imageName1, String imageName2 ) {
    MorphingFrameCreatorBase result = null;
    // Face detection creators require every image to have a detection. They are then chosen when
    // either the pair's first image or the image before it leads into a face detection transition.
    // That condition guarantees getFadingToBlack sees at least one true flag and does not throw.
    if ( allHaveFaceDetection() ) {

      boolean previousIsFaceDetectionTransition = isFaceDetectionTransition( previousImageName );
      boolean firstIsFaceDetectionTransition = isFaceDetectionTransition( imageName1 );

      if ( previousIsFaceDetectionTransition || firstIsFaceDetectionTransition )
        result = createFaceDetectionTransition( previousImageName, imageName1, imageName2 );
      else
        result = createNormalTransitionFrameCreator( imageName1, imageName2 );
    }
    else {
      LOGGER.info("Not all images have face detections. We cannot make use of Face detection transition");
      result = createNormalTransitionFrameCreator(imageName1, imageName2);
    }
    return result;
  }

  protected boolean allHaveFaceDetection() {
    return getAppliCtx().allHaveFaceDetection();
  }

  /**
   * Maps the two flags to a fade. Both true gives ONLY_BLACK, only the previous one gives
   * FADE_FROM_BLACK, and only the first one gives FADE_TO_BLACK. Both false has no fade and
   * throws. buildFrameCreator calls it only after one of the flags is true.
   */
  protected FadingToBlack getFadingToBlack( String previousImageName, String imageName1 ) {
    boolean previousIsFaceDetectionTransition = isFaceDetectionTransition( previousImageName );
    boolean firstIsFaceDetectionTransition = isFaceDetectionTransition( imageName1 );

    FadingToBlack fadingToBlack;
    if ( previousIsFaceDetectionTransition && firstIsFaceDetectionTransition )
      fadingToBlack = FadingToBlack.ONLY_BLACK;
    else if ( previousIsFaceDetectionTransition && ! firstIsFaceDetectionTransition )
      fadingToBlack = FadingToBlack.FADE_FROM_BLACK;
    else if ( ! previousIsFaceDetectionTransition && firstIsFaceDetectionTransition )
      fadingToBlack = FadingToBlack.FADE_TO_BLACK;
    else
      throw new IllegalArgumentException( "Cannot fade from or to black" );

    return fadingToBlack;
  }

  protected GeometricRectangle getMasterBounds() {
    return getImageModel( getMasterImageName() ).getBounds();
  }

  protected FaceDetectionTransitionMorphingFrameCreator createFaceDetectionTransition( String previousImageName, String imageName1, String imageName2 ) {
    FadingToBlack fadingToBlack = getFadingToBlack( previousImageName, imageName1 );
    return createFaceDetectionTransition( imageName1, imageName2, fadingToBlack );
  }

  /**
   * Face detection creators work from the control mesh's vertex map and triangles, framed by the
   * master image's bounds.
   */
  protected FaceDetectionTransitionMorphingFrameCreator createFaceDetectionTransition( String imageName1, String imageName2, FadingToBlack fadingToBlack ) {
    return new FaceDetectionTransitionMorphingFrameCreator(getImageModel(imageName1),
            getImageModel(imageName2),
            getMasterBounds(),
            getAppliCtx().getVerticesManager().getControlMeshManager().getControlMeshVerticesMap(),
            getAppliCtx().getVerticesManager().getControlMeshManager().getControlMeshTriangles(),
            fadingToBlack);
  }

  public LazyHolder<List<GeometricTriangle>> getMasterTrianglesGetter() {
    return masterTrianglesGetter;
  }

  /**
   * Normal creators work from the master triangulation: the master triangles supplier, the master
   * model and its bounds, the shared vertex map and the Delaunay subdivision.
   */
  protected NormalTransitionMorphingFrameCreator createNormalTransitionFrameCreator( String imageName1, String imageName2 ) {
      MorphingImageModel masterImageModel = getImageModel(getMasterImageName());
      NormalTransitionMorphingFrameCreator result = new NormalTransitionMorphingFrameCreator(getMasterTrianglesGetter()::get,
              getImageModel(imageName1),
              getImageModel(imageName2),
              masterImageModel.getBounds(),
              getAppliCtx().getVerticesManager().getVerticesMap(),
              masterImageModel,
              getDelaunaySubdivision() );
      return result;
  }

  protected DelaunaySubdivision getDelaunaySubdivision() {
    return getAppliCtx().getVerticesManager().getDelaunayController().getTriangulation();
  }

  /**
   * Collects into a new list every triangle the browser reports for the current subdivision within
   * the master bounds.
   */
  protected List<GeometricTriangle> getMasterTriangles() {
    List<GeometricTriangle> result = new ArrayList<>();
    DelaunayTriangleBrowser.instance().browseTriangles(getDelaunaySubdivision(), getMasterBounds(),
                                                       masterTriangle -> addTriangle( result, masterTriangle ));

    return result;
  }

  /**
   * Browser callback that appends the triangle and returns true for every triangle.
   */
  protected boolean addTriangle( List<GeometricTriangle> result, GeometricTriangle masterTriangle ) {
    result.add( masterTriangle );
    return true;
  }

  protected MorphingFrameCreatorBase<?, ?> getFrameCreator( String previousImageName, String imageName1, String imageName2,
                                                             Map<FrameCreatorKey, MorphingFrameCreatorBase> frameCreatorMap,
                                                             Supplier<MorphingFrameCreatorBase> frameCreatorBuilder ) {
    // ConcurrentHashMap.computeIfAbsent builds at most one creator per key, even when parallel
    // frame tasks of one pair ask at once. With no supplier, buildFrameCreator chooses the
    // creator; otherwise the supplier makes it. The key holds only the two image names, so
    // previousImageName matters only to the task that builds the pair's creator.
    MorphingFrameCreatorBase result;
    // para no crear mas de un frameCreator para el mismo par de imagenes
    if ( frameCreatorBuilder == null )
      result = frameCreatorMap.computeIfAbsent(createFrameCreatorKey(imageName1, imageName2),
              key -> buildFrameCreator( previousImageName, imageName1, imageName2 ));
    else
      result = frameCreatorMap.computeIfAbsent( createFrameCreatorKey(imageName1, imageName2),
                                                key -> frameCreatorBuilder.get() );

    return result;
  }

  /**
   * The pace worker receives the run's context, the expected frame count and the thread count.
   */
  protected MorphingFramesConsumtionPace createMorphingFramesConsumtionPace( FrameSequenceContext frameSequenceContext, int numTotalFrames ) {
    return new MorphingFramesConsumtionPace( frameSequenceContext, numTotalFrames, getNumThreads() );
  }

  protected int getNumStepsPerTransition() {
    return NUM_STEPS_PER_TRANSITION;
  }

  /**
   * Number of frames that will be generated. This corresponds to the indexes from zero to < numFrames
   */
  public int getNumTotalFrames() {
    // Fewer than two images give no transition and so no frames.
    List<MorphingImageModel> list = getImageModelListCopy();
    if ( list.size() < 2 )
      return 0;
    int increment = 0;
    // One extra transition is counted when the second-to-last image leads into a face detection
    // transition. This matches the fade-from-black step that doMorphingInternal adds after the
    // last pair.
    if ( list.size() > 1 ) {
      if ( list.get( list.size() - 2 ).getFollowingTransition().isFaceDetection() )
        increment++;
    }

    // The +1 is the closing frame at fraction 1.0. For example, 3 images with no extra step give
    // 120 * 2 + 1 = 241 frames, indexes 0 to 240. With the extra step they give 120 * 3 + 1 = 361.
    return getNumStepsPerTransition() * ( list.size() - 1 + increment ) + 1;
  }

  public FrameSequenceContext createFrameSequenceContext(Consumer<BufferedImage> frameConsumer,
                                                         Consumer<Exception> exceptionConsumer,
                                                         AtomicBoolean hasToCancel,
                                                         Runnable releaseResourcesFunction,
                                                         Supplier<GeometricRectangle> frameSizeSupplier,
                                                         int delayMsBetweenFrames) {
    return new FrameSequenceContext(frameConsumer, exceptionConsumer, hasToCancel, releaseResourcesFunction,
                                    frameSizeSupplier, delayMsBetweenFrames);
  }

    /**
     * Method that allows to abstract some more the code.
     *
     * @return the FrameSequenceContext to be used as a future to check when the process has ended.
     */
  public FrameSequenceContext doMorphing( Consumer<BufferedImage> frameConsumer,
                                           Consumer<Exception> exceptionConsumer,
                                           AtomicBoolean hasToCancel,
                                           Runnable releaseResourcesFunction,
                                           Supplier<GeometricRectangle> frameSizeSupplier,
                                           int delayMsBetweenFrames ) {
    FrameSequenceContext context = createFrameSequenceContext(frameConsumer, exceptionConsumer, hasToCancel,
                                                              releaseResourcesFunction, frameSizeSupplier,
                                                              delayMsBetweenFrames);
    doMorphing( context );

    return context;
  }

  public void doMorphing( FrameSequenceContext context ) {
    // Stoppable executors left on the pool are stopped first. The run is then queued as a
    // non-stoppable executor, and the frame tasks it adds later go through the regular path.
    stopExecutors();
    addPendingNonStopableExecutor( () -> this.doMorphingInternal( context ) );
  }

  public void doMorphingInternal( FrameSequenceContext frameSequenceContext ) {
    int stepsPerTransition = getNumStepsPerTransition();

    // Works on a copy of the image list. With no images, firstImageModel stays null and the loop
    // below does not run.
    List<MorphingImageModel> list = getImageModelListCopy();
    Iterator<MorphingImageModel> it = list.iterator();
    MorphingImageModel firstImageModel = null;
    MorphingImageModel secondImageModel = null;

    if (it.hasNext() )
      firstImageModel = it.next();

    boolean executed = false;
    String previousImageName = null;
    String imageName1 = null;
    String imageName2 = null;
    // Concurrent because frame tasks read and fill it from several pool threads. It lives only for
    // this run.
    Map<FrameCreatorKey, MorphingFrameCreatorBase> frameCreatorMap = new ConcurrentHashMap<>();

    int numTotalFrames = getNumTotalFrames();
    // The pace worker is queued before any frame task. Every finished frame reaches it through the
    // callback in addMorphingFrameCreatorExecutor.
    MorphingFramesConsumtionPace framePaceWorker = createMorphingFramesConsumtionPace( frameSequenceContext, numTotalFrames );
    addPendingExecutor(framePaceWorker);
    int index = 0;
    // Each pass morphs one consecutive pair and moves index past that pair's frames. A cancel
    // stops the loop between pairs, and doTransition also checks for it between steps.
    while ( it.hasNext() && ! frameSequenceContext.hasToCancel() ) {
      secondImageModel = it.next();
      // previousImageName trails by one pair, so it is null for the first pair. For images A, B, C
      // the passes get (null, A, B) and then (A, B, C).
      previousImageName = imageName1;
      imageName1 = firstImageModel.getName();
      imageName2 = secondImageModel.getName();

      index = doTransition(previousImageName, imageName1, imageName2, index, stepsPerTransition, framePaceWorker, frameSequenceContext, frameCreatorMap, null);
      executed = true;
      firstImageModel = secondImageModel;
    }

    // imageName1 is now the second-to-last image. When it leads into a face detection transition,
    // one more transition from the last image to itself fades from black, matching the extra step
    // counted in getNumTotalFrames.
    if ( imageName1 != null ) {
      if ( getImageModel( imageName1 ).getFollowingTransition().isFaceDetection() ) {
        previousImageName = null;
        imageName1 = imageName2;
        // Copies for the lambda, which needs effectively final values because imageName1 was just
        // reassigned. Its FADE_FROM_BLACK creator is stored under the (last, last) key.
        String constImageName1 = imageName1;
        String constImageName2 = imageName2;

        index = doTransition(previousImageName, imageName1, imageName2, index, stepsPerTransition, framePaceWorker, frameSequenceContext, frameCreatorMap, () -> createFaceDetectionTransition(constImageName1, constImageName2, FadingToBlack.FADE_FROM_BLACK));
      }
    }

    // The closing frame at fraction 1.0 shares the key of the last transition, so it uses
    // whichever creator that key holds in the map. It is skipped when no pair ran or the run was
    // cancelled.
    if ( executed && ! frameSequenceContext.hasToCancel() )
      addMorphingFrameCreatorExecutor(previousImageName, imageName1, imageName2, 1.0, index, framePaceWorker, frameSequenceContext, frameCreatorMap, null);

    // The run ends with the pace; then this run's pool is stopped.
    framePaceWorker.awaitEnd();
    getPullOfWorkers().stop();
  }

  protected int doTransition(String previousImageName, String imageName1, String imageName2, int index, int stepsPerTransition, MorphingFramesConsumtionPace framePaceWorker, FrameSequenceContext frameSequenceContext, Map<FrameCreatorKey, MorphingFrameCreatorBase> frameCreatorMap, Supplier<MorphingFrameCreatorBase> frameCreatorBuilder) {
    // Fractions go 0, 1/120, up to 119/120 and never reach 1.0, so an image shared by two pairs is
    // drawn once, at fraction 0 of the later transition. For example, step 60 gives 0.5. index
    // advances once per scheduled step, and the returned value is the next free index.
    for ( int ii=0; ( ii < stepsPerTransition ) && ! frameSequenceContext.hasToCancel(); ii++, index++ )
      addMorphingFrameCreatorExecutor( previousImageName, imageName1, imageName2, 1.0 * ii / stepsPerTransition, index, framePaceWorker, frameSequenceContext, frameCreatorMap, frameCreatorBuilder);

    return index;
  }

  /**
   * The frame's index and fraction are fixed here, when the task is scheduled. The frame creator
   * is looked up only when the task runs.
   */
  protected void addMorphingFrameCreatorExecutor(String previousImageName, String imageName1, String imageName2, double fraction, int index, MorphingFramesConsumtionPace framePaceWorker, FrameSequenceContext frameSequenceContext, Map<FrameCreatorKey, MorphingFrameCreatorBase> frameCreatorMap, Supplier<MorphingFrameCreatorBase> frameCreatorBuilder) {
    LOGGER.info("added Morphing Frame productor {}", index );
    addPendingExecutor(() -> produceMorphingFrame(previousImageName, imageName1, imageName2, frameCreatorMap, fraction, index, frameSequenceContext, frameCreatorBuilder),
                       morphingFrame -> framePaceWorker.addItemToBeConsumed(morphingFrame));
  }

  /**
   * This method produces one frame. But since we are on a MULTI-THREAD environment, several of these executions
   * are started in parallel.
   */
  protected MorphingFrame produceMorphingFrame( String previousImageName, String imageName1,
                                                String imageName2, Map<FrameCreatorKey, MorphingFrameCreatorBase> frameCreatorMap,
                                                double fraction, int index,
                                                FrameSequenceContext frameSequenceContext, Supplier<MorphingFrameCreatorBase> frameCreatorBuilder ) {
    // Created before the try so that a frame always comes back carrying its index. On failure its
    // image stays null and the exception goes to the context instead of being rethrown.
    MorphingFrame result = new MorphingFrame();

    try {
      result.setIndex(index);
      long start = System.currentTimeMillis();
      LOGGER.info("Producing frame with index: {}", index);
      // The same fraction is passed as both fraction arguments of createFrame. The cancel flag,
      // frame size and exception handling all come from the run's context.
      BufferedImage frame = getFrameCreator( previousImageName, imageName1, imageName2, frameCreatorMap, frameCreatorBuilder )
                                .createFrame( fraction, fraction, frameSequenceContext.getHasToCancelRef(), frameSequenceContext::getFrameSize, frameSequenceContext::processException, index );
      result.setImage(frame);

      long elapsed = System.currentTimeMillis() - start;
      LOGGER.info("Produced frame with index: {}   -  in {} ms", index, elapsed );
    }
    catch( Exception ex ) {
      LOGGER.error("Error creating frame: {}", index, ex);
      frameSequenceContext.processException( ex );
    }

    return result;
  }

  /**
   * Key for the frame creator map: one ordered image pair, identified by both names.
   */
  protected static class FrameCreatorKey implements Comparable<FrameCreatorKey>
  {
    protected String imageName1;
    protected String imageName2;

    public FrameCreatorKey( String imageName1, String imageName2 ) {
      this.imageName1 = imageName1;
      this.imageName2 = imageName2;
    }

    public String getImageName1() {
      return imageName1;
    }

    public String getImageName2() {
      return imageName2;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      FrameCreatorKey that = (FrameCreatorKey) o;
      // Objects.equals and Objects.hash accept null names.
      return Objects.equals(imageName1, that.imageName1) && Objects.equals(imageName2, that.imageName2);
    }

    @Override
    public int hashCode() {
      return Objects.hash(imageName1, imageName2);
    }

    @Override
    public String toString() {
      return "FrameCreatorKey{" +
              "imageName1='" + imageName1 + '\'' +
              ", imageName2='" + imageName2 + '\'' +
              '}';
    }

    @Override
    public int compareTo(FrameCreatorKey o) {
      // Orders by the first name, then by the second. Unlike equals, it calls compareTo on the
      // names themselves, so both names must be non-null here.
      int result = imageName1.compareTo(o.imageName1);
      if ( result == 0 )
        result = imageName2.compareTo(o.imageName2);

      return result;
    }
  }
}
