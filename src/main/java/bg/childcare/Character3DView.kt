/*
 * Draws a character mesh from a binary asset with OpenGL ES 2.0. The mesh sways slowly about its
 * vertical axis and makes one full turn when tapped. The view owns a private renderer. The
 * renderer parses the asset into direct buffers when it is constructed, links the shaders in
 * onSurfaceCreated, and builds the rotation from elapsed time and spin state on every frame.
 * spin() stores a start time and a callback in the renderer. onDrawFrame ends the turn on the GL
 * thread, and the view reposts the callback so onSpinComplete runs on the UI thread. With system
 * animations off, the mesh never sways and a spin reports completion at once.
 */
package bg.childcare

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.SystemClock
import android.view.MotionEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.sin

class Character3DView(context: Context, character: String, private val backgroundColor: Int) : GLSurfaceView(context) {
    var onSpinComplete: (() -> Unit)? = null
    /**
     * Read once, so a later change to the system animation setting does not affect this view. It
     * must be declared above renderer, because property initializers run in declaration order.
     */
    private val motionEnabled = ValueAnimator.areAnimatorsEnabled()
    private val renderer = CharacterRenderer(context, character, backgroundColor, motionEnabled)

    constructor(context: Context) : this(context, "owl", Color.rgb(244, 249, 255))

    init {
        // GLSurfaceView requires the client version to be set before setRenderer. Continuous
        // rendering is needed because the sway angle changes with time.
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
        isClickable = true
        isFocusable = true
        contentDescription = "3D герой: $character. Докосни, за да се завърти."
    }

    /**
     * A second call during a turn restarts it from zero and replaces the stored callback, so the
     * earlier callback is never invoked.
     */
    fun spin() {
        if (!motionEnabled) {
            post { onSpinComplete?.invoke() }
            return
        }
        // The renderer calls this lambda on the GL thread, and post moves onSpinComplete onto the
        // UI thread.
        renderer.startSpin { post { onSpinComplete?.invoke() } }
    }

    override fun performClick(): Boolean {
        super.performClick()
        spin()
        return true
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every touch is consumed, so the view keeps receiving the gesture. Only the lift triggers
        // the click, and a cancelled gesture does nothing.
        if (event.actionMasked == MotionEvent.ACTION_UP) return performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        onPause()
        super.onDetachedFromWindow()
    }

    private class CharacterRenderer(
        context: Context,
        character: String,
        private val backgroundColor: Int,
        private val motionEnabled: Boolean
    ) : GLSurfaceView.Renderer {
        /**
         * A missing or unreadable asset throws here, so constructing the view fails.
         */
        private val bytes = context.assets.open("mascots3d/$character.c3d").use { it.readBytes() }
        private val born = SystemClock.uptimeMillis()
        private var program = 0
        /**
         * Both start at 1 so the aspect ratio is finite before onSurfaceChanged runs.
         */
        private var width = 1
        private var height = 1
        /**
         * -1 means no turn is in progress; otherwise it holds the uptime at which the turn began.
         */
        @Volatile private var spinStart = -1L
        private var spinCallback: (() -> Unit)? = null
        private val vertexCount: Int
        private val indexCount: Int
        private val vertices: FloatBuffer
        private val indices: ShortBuffer

        @Synchronized fun startSpin(callback: () -> Unit) {
            spinCallback = callback
            spinStart = SystemClock.uptimeMillis()
        }

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            // Culling is off, so both faces of every triangle are drawn whatever their winding.
            GLES20.glDisable(GLES20.GL_CULL_FACE)
            val created = GLES20.glCreateProgram()
            val vertex = shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
            val fragment = shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
            GLES20.glAttachShader(created, vertex)
            GLES20.glAttachShader(created, fragment)
            GLES20.glLinkProgram(created)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(created, GLES20.GL_LINK_STATUS, linked, 0)
            // A link failure throws on the GL thread, with the program info log as the message.
            check(linked[0] != 0) { GLES20.glGetProgramInfoLog(created) }
            GLES20.glDeleteShader(vertex)
            GLES20.glDeleteShader(fragment)
            program = created
        }

        override fun onSurfaceChanged(gl: GL10?, newWidth: Int, newHeight: Int) {
            width = newWidth.coerceAtLeast(1)
            height = newHeight.coerceAtLeast(1)
            GLES20.glViewport(0, 0, width, height)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f, Color.blue(backgroundColor) / 255f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            GLES20.glUseProgram(program)
            val now = SystemClock.uptimeMillis()
            // time counts units of 1300 ms, so sin(time) repeats about every 8.2 s and sway stays
            // within ±8 degrees.
            val time = (now - born) / 1300.0
            val sway = if (motionEnabled) sin(time).toFloat() * 8f else 0f
            // Spin ease-out: 360° with a single deceleration tail.
            val spinDuration = 1100L
            // Read once, so the whole frame uses a single value even if startSpin runs meanwhile.
            val spinStart = this.spinStart
            val spinProgress = if (spinStart < 0) 0f else ((now - spinStart).toFloat() / spinDuration).coerceIn(0f, 1f)
            // The first 84% of the duration covers 94% of the turn linearly, and a quadratic tail
            // covers the last 6%. Both pieces give 0.94 at 0.84. Example: 550 ms gives progress
            // 0.5, p 0.595, eased value 0.56 and 201.4°. Progress 0.92 gives p 0.5 and 354.6°.
            val spinEased = if (spinProgress < 0.84f) {
                val p = spinProgress / 0.84f
                0.94f * p
            } else {
                val p = (spinProgress - 0.84f) / 0.16f
                0.94f + 0.06f * (1f - (1f - p) * (1f - p))
            }
            val spin = if (spinStart >= 0) 360f * spinEased else 0f
            // The final angle is 360°, which looks the same as 0°, so resetting creates no jump.
            // The callback is cleared before it is invoked, so it fires once. A turn that
            // startSpin began after this frame's read keeps running with its own callback.
            if (spinStart >= 0 && spinProgress >= 1f) {
                val callback = synchronized(this) {
                    if (this.spinStart != spinStart) return@synchronized null
                    this.spinStart = -1L
                    spinCallback.also { spinCallback = null }
                }
                callback?.invoke()
            }

            val model = FloatArray(16)
            val view = FloatArray(16)
            val projection = FloatArray(16)
            val mv = FloatArray(16)
            val mvp = FloatArray(16)
            Matrix.setIdentityM(model, 0)
            Matrix.rotateM(model, 0, sway + spin, 0f, 1f, 0f)
            // The camera sits at height 0.3, 7.3 units back on +Z, and looks straight along -Z
            // with Y up.
            Matrix.setLookAtM(view, 0, 0f, 0.3f, 7.3f, 0f, 0.3f, 0f, 0f, 1f, 0f)
            Matrix.perspectiveM(projection, 0, 42f, width.toFloat() / height, 0.1f, 50f)
            Matrix.multiplyMM(mv, 0, view, 0, model, 0)
            // mvp = projection × view × model. uModel is sent separately so the shader rotates
            // normals by the model rotation alone.
            Matrix.multiplyMM(mvp, 0, projection, 0, mv, 0)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uModel"), 1, false, model, 0)
            // Each vertex holds 9 floats (36 bytes): position, normal, color. The offset is
            // counted in floats and the stride in bytes.
            attribute("aPosition", 3, 0, 36)
            attribute("aNormal", 3, 3, 36)
            attribute("aColor", 3, 6, 36)
            // The Buffer overload of glDrawElements reads from the current position, so the
            // position is reset on every frame.
            indices.position(0)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, indices)
        }

        private fun attribute(name: String, count: Int, offset: Int, stride: Int) {
            val location = GLES20.glGetAttribLocation(program, name)
            // The buffer position sets where GL starts reading this attribute.
            vertices.position(offset)
            GLES20.glEnableVertexAttribArray(location)
            GLES20.glVertexAttribPointer(location, count, GLES20.GL_FLOAT, false, stride, vertices)
        }

        private fun shader(type: Int, source: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val compiled = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
            // A compile failure throws, with the shader info log as the message.
            check(compiled[0] != 0) { GLES20.glGetShaderInfoLog(shader) }
            return shader
        }

        companion object {
            /**
             * Per-vertex diffuse lighting from a fixed direction. w=0 keeps translation out of the
             * normal, and shade runs from 0.52 (facing away) to 1.0.
             */
            private const val VERTEX_SHADER = """
                uniform mat4 uMvp;
                uniform mat4 uModel;
                attribute vec3 aPosition;
                attribute vec3 aNormal;
                attribute vec3 aColor;
                varying vec3 vColor;
                void main() {
                    vec3 n = normalize((uModel * vec4(aNormal, 0.0)).xyz);
                    vec3 light = normalize(vec3(0.35, 0.7, 0.65));
                    float shade = 0.52 + 0.48 * max(dot(n, light), 0.0);
                    vColor = aColor * shade;
                    gl_Position = uMvp * vec4(aPosition, 1.0);
                }
            """
            private const val FRAGMENT_SHADER = """
                precision mediump float;
                varying vec3 vColor;
                void main() { gl_FragColor = vec4(vColor, 1.0); }
            """
        }

        /**
         * Little-endian layout: a marker int, vertexCount, indexCount, then vertexCount×9 floats,
         * then indexCount shorts. Example: 100 vertices and 300 indices need 12+3600+600 = 4212
         * bytes. The index count must be a multiple of 3 to form whole triangles.
         */
        init {
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(buffer.int == 0x31443343) { "Invalid local 3D mascot" }
            vertexCount = buffer.int
            indexCount = buffer.int
            require(vertexCount in 1 until 65536 && indexCount in 3 until 150001 && indexCount % 3 == 0)
            // An exact size match rejects both truncated and trailing data.
            require(bytes.size == 12 + vertexCount * 36 + indexCount * 2)
            // The data is copied into direct native-order buffers because GL reads client arrays
            // from direct buffers.
            vertices = ByteBuffer.allocateDirect(vertexCount * 36).order(ByteOrder.nativeOrder()).asFloatBuffer()
            repeat(vertexCount * 9) { vertices.put(buffer.float) }
            vertices.position(0)
            indices = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
            repeat(indexCount) { indices.put(buffer.short) }
            indices.position(0)
        }
    }
}
