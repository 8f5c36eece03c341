/*
 * Runs a guided ARCore measurement of an empty rectangular container and returns the result to the
 * calling activity. The GL thread draws the camera feed, hit-tests the screen centre and places
 * anchors in pairs for width, length and height. UI-thread buttons pass requests to the GL thread
 * through atomic flags and queued events, so the anchor lists are only changed on the GL thread.
 * When six points are tracked, it builds a JSON result with dimensions, raw points and a JPEG
 * snapshot, then finishes with RESULT_OK. Any session failure finishes with RESULT_CANCELED and an
 * "error" extra.
 */
package com.fenterex.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.DepthPoint;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the GLSurfaceView renderer, so onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame run on the GL thread, while lifecycle and click handlers run on the UI thread.
 */
public class InventoryMeasureActivity extends Activity implements GLSurfaceView.Renderer {
    /**
     * Set by the capture button and consumed with getAndSet(false) in onDrawFrame, so one tap
     * causes at most one hit test. It is cleared on pause and while tracking is lost, so a stale
     * tap is not applied later.
     */
    private final AtomicBoolean captureRequested = new AtomicBoolean();
    /**
     * Consumed once per frame like captureRequested; if it is dropped on pause or lost tracking,
     * the finish button is re-enabled only when all six anchors exist.
     */
    private final AtomicBoolean finishRequested = new AtomicBoolean();
    /**
     * Anchors are kept in pairs: indices 0–1 give width, 2–3 length and 4–5 height.
     */
    private final List<Anchor> anchors = new ArrayList<>();
    /**
     * Parallel to anchors: entry i tags anchor i as "depth" or "plane", and both lists are always
     * appended and removed together.
     */
    private final List<String> sources = new ArrayList<>();
    /**
     * Full-screen quad in normalized device coordinates, drawn as a four-vertex triangle strip.
     */
    private final FloatBuffer vertices = floats(-1f,-1f,1f,-1f,-1f,1f,1f,1f);
    /**
     * Texture coordinates for the quad; onDrawFrame overwrites them each frame so the camera image
     * matches the display rotation and aspect.
     */
    private final FloatBuffer uv = floats(0f,0f,1f,0f,0f,1f,1f,1f);
    /**
     * Indexed by the current anchor count, so the prompt always names the next point to mark.
     */
    private final String[] steps={
        "ANCHO · Apunta al primer extremo interior",
        "ANCHO · Apunta al extremo opuesto",
        "LARGO · Apunta al primer extremo interior",
        "LARGO · Apunta al extremo opuesto",
        "ALTO · Apunta al fondo interior",
        "ALTO · Apunta al borde superior, justo encima"
    };
    private GLSurfaceView surface;
    private PointOverlay markers;
    private TextView instruction,status;
    private Button capture,finish;
    private Session session;
    private boolean installRequested,depthEnabled;
    /**
     * Written by onSurfaceChanged on the GL thread; while either is zero the surface has no size
     * yet and onDrawFrame draws nothing.
     */
    private volatile int width,height;
    /**
     * Once true, onDrawFrame stops using the session and fail ignores further calls.
     */
    private volatile boolean failed;
    private int texture,program;
    /**
     * Throttle timestamps: status messages at most once per second, marker projection at most
     * every 100 ms.
     */
    private long lastMessage,lastMarkers;

    /**
     * Builds the layout in code, bottom to top: GL camera view, marker overlay, a centred "＋"
     * reticle showing where hit tests aim, a top text panel and a bottom button panel.
     */
    @Override public void onCreate(Bundle saved){
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout root=new FrameLayout(this);
        surface=new GLSurfaceView(this);
        surface.setEGLContextClientVersion(2);
        surface.setPreserveEGLContextOnPause(true);
        surface.setRenderer(this);
        root.addView(surface);
        markers=new PointOverlay();
        root.addView(markers,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        TextView reticle=new TextView(this);
        reticle.setText("＋");reticle.setTextSize(40);reticle.setTextColor(Color.WHITE);reticle.setGravity(Gravity.CENTER);
        root.addView(reticle,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout top=new LinearLayout(this);top.setOrientation(LinearLayout.VERTICAL);top.setPadding(20,20,20,20);top.setBackgroundColor(0xdd17202a);
        instruction=new TextView(this);instruction.setTextColor(Color.WHITE);instruction.setTextSize(18);top.addView(instruction);
        status=new TextView(this);status.setTextColor(0xffffc18a);status.setTextSize(14);top.addView(status);
        root.addView(top,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP));
        LinearLayout bottom=new LinearLayout(this);bottom.setPadding(16,12,16,16);bottom.setOrientation(LinearLayout.VERTICAL);bottom.setBackgroundColor(0xdd17202a);
        capture=new Button(this);capture.setText("Marcar punto central");capture.setOnClickListener(v->captureRequested.set(true));bottom.addView(capture);
        // The button disables itself before raising the flag, so repeated taps cannot queue a
        // second completion; abort paths re-enable it.
        finish=new Button(this);finish.setText("Usar estas dimensiones");finish.setEnabled(false);finish.setOnClickListener(v->{finish.setEnabled(false);finishRequested.set(true);});bottom.addView(finish);
        // Undo is queued onto the GL thread because anchors are only changed there; it detaches
        // the last anchor and drops its source tag. On an empty list it just refreshes the prompt.
        LinearLayout row=new LinearLayout(this);Button undo=new Button(this);undo.setText("Deshacer");undo.setOnClickListener(v->surface.queueEvent(()->{if(!anchors.isEmpty()){anchors.remove(anchors.size()-1).detach();sources.remove(sources.size()-1);}updateStep();}));Button cancel=new Button(this);cancel.setText("Cancelar");cancel.setOnClickListener(v->finish());row.addView(undo,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));row.addView(cancel,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));bottom.addView(row);
        root.addView(bottom,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM));
        // Pads the root by the system window insets so the top and bottom panels stay clear of the
        // system bars.
        root.setOnApplyWindowInsetsListener((v,i)->{v.setPadding(i.getSystemWindowInsetLeft(),i.getSystemWindowInsetTop(),i.getSystemWindowInsetRight(),i.getSystemWindowInsetBottom());return i;});
        setContentView(root);updateStep();
        status.setText("Recipiente rectangular vacío. Muévete lentamente para reconocer las superficies. Precisión aún no validada.");
    }
    /**
     * Creates the session lazily. requestInstall is asked to prompt only on the first attempt;
     * when it reports INSTALL_REQUESTED this returns, and the session is built on a later resume.
     * Automatic depth is enabled when supported, which allows DepthPoint hits.
     */
    @Override protected void onResume(){
        super.onResume();
        try{
            if(session==null){
                if(ArCoreApk.getInstance().requestInstall(this,!installRequested)==ArCoreApk.InstallStatus.INSTALL_REQUESTED){installRequested=true;return;}
                session=new Session(this);Config config=new Config(session);
                depthEnabled=session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
                config.setDepthMode(depthEnabled?Config.DepthMode.AUTOMATIC:Config.DepthMode.DISABLED);
                config.setFocusMode(Config.FocusMode.AUTO);session.configure(config);
            }
            // The session is resumed before the GL thread restarts, so the first onDrawFrame finds
            // a running session to update.
            session.resume();surface.onResume();
        }catch(Exception e){fail("Este equipo no pudo iniciar la medición AR. Comprueba los Servicios de Google Play para RA o ingresa las medidas manualmente.");}
    }
    /**
     * Drops any pending capture; a finish request not yet handled is cancelled and the button is
     * restored when six points exist.
     */
    @Override protected void onPause(){
        super.onPause();surface.onPause();if(session!=null)session.pause();captureRequested.set(false);
        if(finishRequested.getAndSet(false))finish.setEnabled(anchors.size()==6);
    }
    /**
     * Detaches every anchor before closing the session, and nulls it so no later frame uses it.
     */
    @Override protected void onDestroy(){if(session!=null){for(Anchor a:anchors)a.detach();session.close();session=null;}super.onDestroy();}
    /**
     * Creates the external OES texture that ARCore writes camera images into, with linear
     * filtering and edge clamping, and a pass-through shader pair that samples it onto the quad.
     */
    @Override public void onSurfaceCreated(GL10 gl,EGLConfig config){
        int[] values=new int[1];GLES20.glGenTextures(1,values,0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture=values[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
        program=GLES20.glCreateProgram();
        GLES20.glAttachShader(program,shader(GLES20.GL_VERTEX_SHADER,"attribute vec2 p; attribute vec2 t; varying vec2 v; void main(){gl_Position=vec4(p,0.,1.);v=t;}"));
        GLES20.glAttachShader(program,shader(GLES20.GL_FRAGMENT_SHADER,"#extension GL_OES_EGL_image_external : require\nprecision mediump float; uniform samplerExternalOES camera; varying vec2 v; void main(){gl_FragColor=texture2D(camera,v);}"));
        GLES20.glLinkProgram(program);
    }
    @Override public void onSurfaceChanged(GL10 gl,int w,int h){width=w;height=h;GLES20.glViewport(0,0,w,h);}
    /**
     * Per-frame order: bind the camera texture and display geometry before update(), skip frames
     * with no image yet (timestamp 0), draw the background, then handle tracking loss, marker
     * refresh, a pending capture and a pending finish.
     */
    @Override public void onDrawFrame(GL10 gl){
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if(session==null||failed||width==0||height==0)return;
        try{
            session.setCameraTextureName(texture);
            session.setDisplayGeometry(getWindowManager().getDefaultDisplay().getRotation(),width,height);
            Frame frame=session.update();
            if(frame.getTimestamp()==0)return;
            // Maps the quad's NDC corners to camera texture coordinates, writing the results into
            // uv.
            vertices.position(0);uv.position(0);frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,vertices,Coordinates2d.TEXTURE_NORMALIZED,uv);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,texture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program,"camera"),0);
            int p=GLES20.glGetAttribLocation(program,"p"),t=GLES20.glGetAttribLocation(program,"t");
            vertices.position(0);uv.position(0);GLES20.glVertexAttribPointer(p,2,GLES20.GL_FLOAT,false,0,vertices);GLES20.glVertexAttribPointer(t,2,GLES20.GL_FLOAT,false,0,uv);
            GLES20.glEnableVertexAttribArray(p);GLES20.glEnableVertexAttribArray(t);GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
            GLES20.glDisableVertexAttribArray(p);GLES20.glDisableVertexAttribArray(t);
            // Without camera tracking, hit tests and anchors are unreliable, so pending requests
            // are dropped and the frame ends after drawing the background.
            if(frame.getCamera().getTrackingState()!=TrackingState.TRACKING){captureRequested.set(false);if(finishRequested.getAndSet(false))runOnUiThread(()->finish.setEnabled(anchors.size()==6));message("Buscando superficies. Mueve el teléfono lentamente; evita reflejos y zonas sin textura.");return;}
            if(System.currentTimeMillis()-lastMarkers>100){lastMarkers=System.currentTimeMillis();updateMarkers(frame.getCamera());}
            if(captureRequested.getAndSet(false)&&anchors.size()<6){
                HitResult selected=null;
                // Hit-tests the screen centre under the reticle and keeps the first hit, in
                // ARCore's order, that is 0.25–3 m away and is either a depth point or lies inside
                // a plane's polygon. For example, a plane hit at 3.4 m is skipped.
                for(HitResult hit:frame.hitTest(width/2f,height/2f)){Trackable trackable=hit.getTrackable();if(hit.getDistance()>=.25f&&hit.getDistance()<=3f&&(trackable instanceof DepthPoint||(trackable instanceof Plane&&((Plane)trackable).isPoseInPolygon(hit.getHitPose())))){selected=hit;break;}}
                if(selected==null)message("No se pudo ubicar ese extremo. Acércate entre 25 cm y 3 m, cambia el ángulo y vuelve a marcar.");
                else{
                    // An odd count means this point closes a pair, so its distance to the previous
                    // anchor must be 2 cm–3 m. For example, a 0.015 m gap is rejected. The return
                    // also defers any finish request to the next frame.
                    if(anchors.size()%2==1){float gap=distance(anchors.get(anchors.size()-1).getPose(),selected.getHitPose());if(gap<.02f||gap>3f){message("Los extremos deben estar separados entre 2 y 300 cm. Repite el punto.");return;}}
                    anchors.add(selected.createAnchor());sources.add(selected.getTrackable() instanceof DepthPoint?"depth":"plane");updateStep();
                }
            }
            // Completion runs on the GL thread after the background is drawn, which lets snapshot
            // read the current camera frame with glReadPixels.
            if(finishRequested.getAndSet(false)){complete();}
        }catch(Exception e){fail("La cámara perdió la sesión de medición. Cierra y vuelve a escanear.");}
    }
    /**
     * Can run on either thread: it computes the lengths on the calling thread and posts the text
     * to the UI. Only complete pairs count: with 3 anchors the loop runs for i=0 only. Two anchors
     * 0.5 m apart give "Ancho 50.0 cm".
     */
    private void updateStep(){
        int count=anchors.size();StringBuilder measures=new StringBuilder();
        for(int i=0;i+1<count;i+=2){String[] labels={"Ancho ","Largo ","Alto "};measures.append(labels[i/2]).append(String.format(Locale.US,"%.1f cm  ",distance(anchors.get(i).getPose(),anchors.get(i+1).getPose())*100));}
        runOnUiThread(()->{
            // With count 2 this shows "3/6" and the first length prompt; at six it asks the user
            // to review.
            instruction.setText(count<6?(count+1)+"/6 · "+steps[count]:"Revisa tus tres dimensiones");
            status.setText(measures.length()>0?measures+"\nEstimación 3D · precisión no validada":"Centra el extremo interior en la cruz y marca el punto.");
            capture.setEnabled(count<6);finish.setEnabled(count==6);
        });
    }
    /**
     * Needs all six anchors still tracking. Any abort posts a message and re-enables finish so the
     * user can undo and retry.
     */
    private void complete() throws Exception{
        if(anchors.size()!=6)return;
        for(Anchor a:anchors)if(a.getTrackingState()!=TrackingState.TRACKING){message("Se perdió un punto. Deshaz los puntos afectados y vuelve a medir.");runOnUiThread(()->finish.setEnabled(true));return;}
        JSONArray dimensions=new JSONArray(),points=new JSONArray(),pointSources=new JSONArray();
        // Points are stored in metres in the session's world coordinates, with the tag for each
        // point at the same index.
        for(int i=0;i<6;i++){Pose pose=anchors.get(i).getPose();points.put(new JSONArray(new double[]{pose.tx(),pose.ty(),pose.tz()}));pointSources.put(sources.get(i));}
        float[][] meters=new float[6][3];for(int i=0;i<6;i++){Pose pose=anchors.get(i).getPose();meters[i]=new float[]{pose.tx(),pose.ty(),pose.tz()};}
        // The IllegalArgumentException message from dimensionsCm is shown to the user as is.
        try{for(double value:MeasurementGeometry.dimensionsCm(meters))dimensions.put(value);}catch(IllegalArgumentException e){message(e.getMessage());runOnUiThread(()->finish.setEnabled(true));return;}
        JSONObject result=new JSONObject();result.put("dimensionsCm",dimensions);result.put("pointsMeters",points);result.put("pointSources",pointSources);result.put("method","arcore_guided");result.put("depthEnabled",depthEnabled);result.put("accuracyValidated",false);
        // The UTC timestamp has a literal 'Z' suffix, which holds only because the time zone is
        // set to UTC first.
        SimpleDateFormat timestamp=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));result.put("device",Build.MANUFACTURER+" "+Build.MODEL);result.put("capturedAt",timestamp.format(new Date()));result.put("imageDataUrl",snapshot());
        // The whole result travels as one JSON string in the "measurement" extra; setResult and
        // finish run on the UI thread.
        Intent data=new Intent();data.putExtra("measurement",result.toString());runOnUiThread(()->{setResult(RESULT_OK,data);finish();});
    }
    /**
     * Reads the RGBA framebuffer and downscales it by nearest neighbour to at most 480 px wide,
     * keeping the aspect ratio. The result is returned as a JPEG (quality 55) data URL.
     */
    private String snapshot(){
        ByteBuffer raw=ByteBuffer.allocateDirect(width*height*4);GLES20.glReadPixels(0,0,width,height,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,raw);
        // For example, 1080×2340 gives imageWidth 480 and imageHeight round(2340×0.4444) = 1040;
        // the max(1, …) keeps at least one row.
        int imageWidth=Math.min(width,480),imageHeight=Math.max(1,Math.round(height*(imageWidth/(float)width)));int[] pixels=new int[imageWidth*imageHeight];
        // Downscale and flip vertically, since GL rows start at the bottom
        for(int y=0;y<imageHeight;y++)for(int x=0;x<imageWidth;x++){int sourceY=height-1-(y*height/imageHeight),sourceX=x*width/imageWidth,position=(sourceY*width+sourceX)*4;pixels[y*imageWidth+x]=Color.rgb(raw.get(position)&255,raw.get(position+1)&255,raw.get(position+2)&255);}
        Bitmap photo=Bitmap.createBitmap(pixels,imageWidth,imageHeight,Bitmap.Config.ARGB_8888);ByteArrayOutputStream stream=new ByteArrayOutputStream();photo.compress(Bitmap.CompressFormat.JPEG,55,stream);photo.recycle();
        return "data:image/jpeg;base64,"+Base64.encodeToString(stream.toByteArray(),Base64.NO_WRAP);
    }
    /**
     * Messages arriving within 1000 ms of the last shown one are dropped, not queued.
     */
    private void message(String text){long now=System.currentTimeMillis();if(now-lastMessage<1000)return;lastMessage=now;runOnUiThread(()->status.setText(text));}
    /**
     * Projects each tracked anchor to screen pixels using projection (near 0.1 m, far 10 m) times
     * view. A clip w of 0.01 or less means the point is not in front of the camera, so it stays
     * null. NDC x=0 maps to width/2, and y is flipped because screen rows grow downward.
     */
    private void updateMarkers(Camera camera){
        float[] projection=new float[16],view=new float[16],matrix=new float[16];camera.getProjectionMatrix(projection,0,.1f,10);camera.getViewMatrix(view,0);Matrix.multiplyMM(matrix,0,projection,0,view,0);float[][] projected=new float[anchors.size()][];
        for(int i=0;i<anchors.size();i++)if(anchors.get(i).getTrackingState()==TrackingState.TRACKING){Pose pose=anchors.get(i).getPose();float[] clip=new float[4],world=new float[]{pose.tx(),pose.ty(),pose.tz(),1};Matrix.multiplyMV(clip,0,matrix,0,world,0);if(clip[3]>.01)projected[i]=new float[]{(clip[0]/clip[3]+1)*width/2,(1-clip[1]/clip[3])*height/2};}
        // A new array is handed over on the UI thread, so onDraw never sees a half-filled one.
        runOnUiThread(()->{markers.points=projected;markers.invalidate();});
    }
    /**
     * Only the first call acts; it returns RESULT_CANCELED with the message in the "error" extra.
     */
    private void fail(String message){if(failed)return;failed=true;runOnUiThread(()->{Intent data=new Intent();data.putExtra("error",message);setResult(RESULT_CANCELED,data);finish();});}
    /**
     * Straight-line distance between pose translations, in metres.
     */
    private static float distance(Pose a,Pose b){float x=a.tx()-b.tx(),y=a.ty()-b.ty(),z=a.tz()-b.tz();return (float)Math.sqrt(x*x+y*y+z*z);}
    /**
     * Direct buffer in native byte order, rewound to position 0 so GL and ARCore read from the
     * first value.
     */
    private static FloatBuffer floats(float... values){FloatBuffer b=ByteBuffer.allocateDirect(values.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();b.put(values).position(0);return b;}
    /**
     * Returns the shader id for attaching to the program.
     */
    private static int shader(int type,String source){int id=GLES20.glCreateShader(type);GLES20.glShaderSource(id,source);GLES20.glCompileShader(id);return id;}
    /**
     * Draws numbered markers for projected anchors; points starts empty so nothing is drawn before
     * the first projection.
     */
    private class PointOverlay extends View{PointOverlay(){super(InventoryMeasureActivity.this);}private float[][] points=new float[0][];private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override protected void onDraw(Canvas canvas){
            paint.setColor(0xffff9a42);paint.setStrokeWidth(4);paint.setTextSize(30);
            // Labels are 1-based. At each odd index a line joins the pair's two points, but only
            // when both are visible.
            for(int i=0;i<points.length;i++){if(points[i]==null)continue;canvas.drawCircle(points[i][0],points[i][1],8,paint);canvas.drawText(String.valueOf(i+1),points[i][0]+12,points[i][1]-12,paint);if(i%2==1&&points[i-1]!=null)canvas.drawLine(points[i-1][0],points[i-1][1],points[i][0],points[i][1],paint);}
        }
    }
}
