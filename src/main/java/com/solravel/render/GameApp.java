/*
 * Drives a libGDX game's rendering, audio and touch input from one object that is both the
 * application listener and the input processor. create() compiles five GLSL programs in a chain,
 * reads their attribute and uniform locations, and builds an off-screen frame buffer and a sprite
 * batch, then calls resize() to set the projection and label camera. Each render() clears the
 * screen, rebuilds the camera matrices in updateCamera() and hands this renderer to the World's
 * layers. In the same frame, useProgram() and drawUnit() bind programs, textures and per-unit
 * matrices. The static audio helpers share SkinnedMesh.soundCache and four Music channels, which
 * selectMusicTrack() switches by setting their volumes.
 */
package com.solravel.render;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.solravel.engine.DataReader;
import com.solravel.engine.Emitter;
import com.solravel.engine.Entity;
import com.solravel.engine.Mesh;
import com.solravel.engine.MobileBody;
import com.solravel.engine.World;
import com.solravel.engine.math.Vector32;
import com.solravel.engine.scene.Base;
import com.solravel.engine.scene.Vehicle;
import com.solravel.grumpygranny.androidfree.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Receives lifecycle calls and input events on the same object, because create() registers it with
 * Gdx.input as the input processor.
 */
public class GameApp implements ApplicationListener, InputProcessor {

    /**
     * Track names stored by the static setters below; the playMusicChannel methods take their
     * asset names as arguments instead.
     */
    private static String loadingTrack;
    private static String menuTrack;
    private static String gameTrack;
    private static String endTrack;

    /**
     * Indexed by character code, so a glyph's atlas cell is found with glyphs[c]; create() fills
     * every slot with a Transform before buildGlyphLayout writes offsets for the characters of the
     * alphabet.
     */
    static Transform[] glyphs = new Transform[128];

    /*
     * fontSize * fontSize = number of glyphs, also inverse dimension of single
     * glyph
     */
    static float fontSize = 8;

    /**
     * Log tag used when shader compilation or program linking fails.
     */
    private static String logTag = "CXE";

    /* last shader selection, used to skip redundant program switches */
    private static int lastShaderType = 0;
    /**
     * Paired with lastShaderType, this identifies the program last bound by useProgram: 0 is
     * brightProgram, 1 defaultProgram, 3 alphaProgram and 4 textureProgram. Setting lastShaderType
     * to 0 makes the next useProgram call bind again, because no case uses type 0.
     */
    private static int lastShaderVariant = 1;
    protected static String defaultName = "NONAME";

    public static float elapsedTime = 0;

    /**
     * Local-storage file that saveData overwrites and loadSaveBytes reads back.
     */
    private static String saveFileName = "CXESaveGame.dat";

    /**
     * Four long-lived music slots. Each playMusicChannelN call replaces its slot, and
     * selectMusicTrack mixes the slots by volume rather than by stopping them.
     */
    static Music musicChannel1 = null;
    static Music musicChannel2 = null;
    static Music musicChannel3 = null;
    static Music musicChannel4 = null;

    // keep track of current track for repeating
    private static int currentMusicChannel = -1;
    /**
     * Checked by the vehicle effect methods only; playSound, loopSound and the other name-based
     * helpers play whatever they are asked to play.
     */
    public static boolean soundEnabled = true;
    /**
     * When false, selectMusicTrack returns at once and no channel is started or unmuted.
     */
    public static boolean musicEnabled = true;

    public static int frameCounter = 0;

    public static int pendingActions = 0;

    /**
     * Off-screen colour-and-depth target of 1280x720, created in create(). The second branch of
     * render draws the whole scene into it and then stretches its colour texture over the screen.
     */
    FrameBuffer sceneBuffer;
    /**
     * Draws the colour texture of sceneBuffer onto the real screen at the end of a frame.
     */
    SpriteBatch spriteBatch;

    /**
     * Program handles stay 0 when linking fails, and each later program in create's chain is then
     * not built.
     */
    private int defaultProgram;
    private int textureProgram;
    private int brightProgram;
    private int alphaProgram;
    private int colorKeyProgram;
    /**
     * Attribute and uniform locations read from defaultProgram in create(); the single-texture
     * path of drawUnit passes its buffers and matrices through these.
     */
    private int defaultMvpLoc;
    private int defaultVertexLoc;
    private int defaultNormalLoc;
    private int defaultUvLoc;
    private int defaultUv2Loc;
    private int defaultModelLoc;
    /**
     * Holds the same handle as defaultProgram; create uses it to query the count of active
     * attributes.
     */
    private int defaultProgramId;
    private int defaultProjectionLoc;
    private int defaultTextureLoc;
    private int defaultTexture2Loc;
    private int defaultColorLoc;

    /**
     * Locations read from textureProgram; the lightmapped path of drawUnit uses these, together
     * with texUv2Loc and texTexture2Loc, to feed the two-texture blend shader.
     */
    private int texMvpLoc;
    private int texVertexLoc;
    private int texNormalLoc;
    private int texUvLoc;

    /**
     * Created in create() before any GL setup, and registered as World.renderer so that engine
     * code can call back into this object.
     */
    public World world;

    private int texUv2Loc;
    private int texModelLoc;
    private int texProjectionLoc;
    private int texTextureLoc;
    private int texTexture2Loc;
    private int texColorLoc;

    /**
     * Direct, native-order buffer of 16 floats (64 bytes) for a 4x4 matrix. Each refill from
     * world.projectionMatrix is rewound to position 0, so GL reads from the first float.
     */
    private FloatBuffer projectionBuffer;
    /**
     * Starts as an identity matrix in create; resize then replaces it with the projection matrix
     * of the new label camera.
     */
    private Matrix4 projectionMatrix;

    public long frameTime;

    /**
     * Sprite batch and font for text labels; selectFont swaps the font, and resize rescales it to
     * the screen.
     */
    SpriteBatch labelBatch;
    BitmapFont labelFont;

    float[] lightDirection = {-16.076F, 40.005F, 50.904F, 0};

    /**
     * Screen data reader: initScreens calls advance until DataReader.done is set, and loadScreen
     * asks it for one screen.
     */
    protected DataReader screenManager = new DataReader();
    /**
     * Zoom factor passed to world.setPerspective; setZoom changes it, and resize reuses it so that
     * a resize keeps the current zoom.
     */
    private float uiScale = 1;

    protected boolean shadersReady = false;
    protected boolean contentLoaded = false;

    /**
     * Camera rotation rebuilt by updateCamera each frame. drawUnit multiplies it after the
     * projection for lightmapped world units.
     */
    private Matrix4 rotationMatrix = new Matrix4();
    /**
     * Projection times camera rotation, cached by updateCamera, so that each non-lightmapped world
     * unit needs only one further multiply in drawUnit.
     */
    private Matrix4 rotatedMatrix = new Matrix4();
    /**
     * Holds 64 characters, which fill the 8x8 atlas grid exactly when buildGlyphLayout runs with
     * size 8, laid out row by row in this order. If a character appeared twice, its later position
     * would overwrite the earlier cell.
     */
    public String glyphAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890 .?!/\\+-@$z:(,_xabcdefghijkl";
    public static boolean paused = false;
    /**
     * Vertical field of view in degrees, chosen from the aspect ratio in resize and
     * updateProjection. The label camera is built with the same value, so projected labels line up
     * with the 3D scene.
     */
    public float fieldOfView = 0;
    int frameSkip = 0;
    public long startTime = 0;
    public long lastTime = -1;

    /**
     * Scratch vectors reused for every label in a frame, so label drawing allocates nothing per
     * item.
     */
    Vector32 tintColor = new Vector32();
    Vector32 tempVector = new Vector32();
    /**
     * Receives the view-space label position and is overwritten with screen coordinates by
     * camera.project.
     */
    Vector3 labelPosition = new Vector3();
    /**
     * Rebuilt on every resize; it serves only to project label positions to screen pixels.
     */
    PerspectiveCamera camera = null;

    /**
     * The diffuse term is at least 0.6, so doubling gives at least 1.2 and the min() caps it at
     * exactly 1.0. Every vertex therefore gets uColor unshaded. For example, a dot product of 0.3
     * becomes 0.6, then 1.2, then 1.0. The alpha of uColor is copied back after the multiply.
     * brightProgram is linked from this shader.
     */
    private final String vertexShaderBasic = "#ifdef GL_ES\n" + "precision highp float;\n"
            + "#else\n" + "#endif\n" + "const vec3 cSunLight = vec3(0.0, 1.0, 1.0);\n"
            + "" + "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uMMatrix;\n"
            + "attribute vec4 aVertex;\n" + "attribute vec3 aNormal;\n"
            + "attribute vec2 aUVCoord;\n" + "uniform vec4 uColor;\n" + "varying vec4 vColor;\n"
            + "varying vec2 vUVCoord;\n" + "" + "void main() {\n" + "  gl_Position = uMVPMatrix * aVertex;\n"
            + "  vUVCoord = aUVCoord;\n"
            + "  vec3 worldnormal = vec3(uMMatrix * vec4(aNormal,0.0));"
            + "  float diffuse = max(dot(worldnormal,cSunLight),0.6);"
            + "  diffuse = min(2.0*diffuse,1.0);\n"
            + "  vColor = uColor * vec4(diffuse,diffuse,diffuse,diffuse);\n"
            + "  vColor[3] = uColor[3];\n" + "}\n";

    /**
     * Multiplies the interpolated vertex colour by the texel at the first UV set.
     */
    private final String fragmentShaderBasic = "#ifdef GL_ES\n" + "precision highp float;\n"
            + "#else\n" + "#endif\n" + "varying vec2 vUVCoord;\n"
            + "uniform sampler2D sTexture;\n" + "varying vec4 vColor;\n" + "void main() {\n"
            + "  gl_FragColor =  vColor * texture2D(sTexture, vUVCoord);\n" + "}\n";

    /**
     * Same as the basic vertex shader but without the doubling and cap. cSunLight (0,1,1) is not
     * unit length, so brightness ranges from 0.6 up to about 1.41 for a normal pointing along
     * (0,0.707,0.707). This shader is used by defaultProgram.
     */
    private final String vertexShaderLit = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "const vec3 cSunLight = vec3(0.0, 1.0, 1.0);\n"
            + "" + "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uMMatrix;\n"
            + "attribute vec4 aVertex;\n" + "attribute vec3 aNormal;\n"
            + "attribute vec2 aUVCoord;\n" + "uniform vec4 uColor;\n" + "varying vec4 vColor;\n"
            + "varying vec2 vUVCoord;\n" + "" + "void main() {\n" + "  gl_Position = uMVPMatrix * aVertex;\n"
            + "  vUVCoord = aUVCoord;\n"
            + "  vec3 worldnormal = vec3(uMMatrix * vec4(aNormal,0.0));"
            + "  float diffuse = max(dot(worldnormal,cSunLight),0.6);"
            + "  vColor = uColor * vec4(diffuse,diffuse,diffuse,diffuse);\n"
            + "  vColor[3] = uColor[3];\n" + "}\n";

    /**
     * Same texture-times-colour output as the basic fragment shader.
     */
    private final String fragmentShaderLit = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "varying vec2 vUVCoord;\n" + "uniform sampler2D sTexture;\n"
            + "varying vec4 vColor;\n" + "void main() {\n"
            + "  gl_FragColor = vColor * texture2D(sTexture, vUVCoord);\n" + "}\n";

    /**
     * Adds a second UV attribute, aUVCoord2, passed through for the overlay texture; the lighting
     * is the same as in the lit shader. textureProgram is linked from this shader.
     */
    private final String vertexShaderBlend = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "const vec3 cSunLight = vec3(0.0, 1.0, 1.0);\n"
            + "" + "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uMMatrix;\n"
            + "attribute vec4 aVertex;\n" + "attribute vec3 aNormal;\n"
            + "attribute vec2 aUVCoord;\n" + "uniform vec4 uColor;\n" + "varying vec4 vColor;\n"
            + "varying vec2 vUVCoord;\n" + "attribute vec2 aUVCoord2;\n" + "varying vec2 vUVCoord2;\n" + ""
            + "void main() {\n" + "  gl_Position = uMVPMatrix * aVertex;\n" + "  vUVCoord = aUVCoord;\n"
            + "  vUVCoord2 = aUVCoord2;\n"
            + "  vec3 worldnormal = vec3(uMMatrix * vec4(aNormal,0.0));"
            + "  float diffuse = max(dot(worldnormal,cSunLight),0.6);"
            + "  vColor = uColor * vec4(diffuse,diffuse,diffuse,diffuse);\n"
            + "  vColor[3] = uColor[3];\n" + "}\n";

    /**
     * Mixes the base texel toward the overlay texel by the overlay alpha, then forces alpha to 1.
     * For example, an overlay alpha of 0.25 gives 75% base colour plus 25% overlay colour, and an
     * overlay alpha of 0 leaves the base unchanged.
     */
    private final String fragmentShaderBlend = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "varying vec2 vUVCoord;\n" + "varying vec2 vUVCoord2;\n" + "uniform sampler2D sTexture;\n"
            + "uniform sampler2D sTexture2;\n" + "varying vec4 vColor;\n" + "void main() {\n"
            + "vec4 texel0,texel1;\n" + "texel0 = texture2D(sTexture, vUVCoord);\n"
            + "texel1 = texture2D(sTexture2, vUVCoord2);\n" + "" + "  gl_FragColor = vColor *  vec4(texel0.r*(1.0 - texel1.a) + texel1.r*texel1.a,texel0.g*(1.0 - texel1.a) + texel1.g*texel1.a,texel0.b*(1.0 - texel1.a) + texel1.b*texel1.a,1.0);\n"
            + "}\n";

    /**
     * Lit vertex shader paired with the near-black discard fragment shader to build
     * colorKeyProgram.
     */
    private final String vertexShaderTint = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "const vec3 cSunLight = vec3(0.0, 1.0, 1.0);\n"
            + "" + "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uMMatrix;\n"
            + "attribute vec4 aVertex;\n" + "attribute vec3 aNormal;\n"
            + "attribute vec2 aUVCoord;\n" + "uniform vec4 uColor;\n" + "varying vec4 vColor;\n"
            + "varying vec2 vUVCoord;\n" + "" + "void main() {\n" + "  gl_Position = uMVPMatrix * aVertex;\n"
            + "  vUVCoord = aUVCoord;\n"
            + "  vec3 worldnormal = vec3(uMMatrix * vec4(aNormal,0.0));"
            + "  float diffuse = max(dot(worldnormal,cSunLight),0.6);"
            + "  vColor = uColor * vec4(diffuse,diffuse,diffuse,diffuse);\n"
            + "  vColor[3] = uColor[3];\n" + "}\n";

    /* discards near-black texels (color key) */
    private final String fragmentShaderDarken = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "varying vec2 vUVCoord;\n" + "uniform sampler2D sTexture;\n"
            + "varying vec4 vColor;\n" + "void main() {\n"
            + "  vec4 texcolor = texture2D(sTexture, vUVCoord);\n"
            + "  vec4 color = vColor * texcolor;\n"
            + "  if (!( texcolor.r<0.05 && texcolor.g<0.05 && texcolor.b<0.05 ))\n"
            + "    gl_FragColor = color;\n" + "  else\n" + "    discard;\n" + "}\n";

    /**
     * Lit vertex shader paired with the alpha-test fragment shader to build alphaProgram.
     */
    private final String vertexShaderPlain = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "const vec3 cSunLight = vec3(0.0, 1.0, 1.0);\n"
            + "" + "uniform mat4 uMVPMatrix;\n" + "uniform mat4 uMMatrix;\n"
            + "attribute vec4 aVertex;\n" + "attribute vec3 aNormal;\n"
            + "attribute vec2 aUVCoord;\n" + "uniform vec4 uColor;\n" + "varying vec4 vColor;\n"
            + "varying vec2 vUVCoord;\n" + "" + "void main() {\n" + "  gl_Position = uMVPMatrix * aVertex;\n"
            + "  vUVCoord = aUVCoord;\n"
            + "  vec3 worldnormal = vec3(uMMatrix * vec4(aNormal,0.0));"
            + "  float diffuse = max(dot(worldnormal,cSunLight),0.6);"
            + "  vColor = uColor * vec4(diffuse,diffuse,diffuse,diffuse);\n"
            + "  vColor[3] = uColor[3];\n" + "}\n";

    /**
     * Alpha test on the final colour. Because vColor alpha is the alpha of uColor, a uColor alpha
     * of 0.5 or less discards every fragment, whatever the texture holds.
     */
    private final String fragmentShaderAlpha = "#ifdef GL_ES\n" + "precision highp float;\n" + "#else\n"
            + "#endif\n" + "varying vec2 vUVCoord;\n" + "uniform sampler2D sTexture;\n"
            + "varying vec4 vColor;\n" + "void main() {\n"
            + "  vec4 color = vColor * texture2D(sTexture, vUVCoord);\n"
            + "  if (color.a > 0.5)\n" + "    gl_FragColor = color;\n" + "  else\n" + "    discard;\n"
            + "}\n";

    /**
     * Eight xyz corners of a cube with side 1 centred on the origin: four at z=0.5 followed by
     * four at z=-0.5.
     */
    private final float[] quadVertices = {-0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, 0.5f,
            0.5f, 0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f, -0.5f, -0.5f, -0.5f, -0.5f, 0.5f,
            -0.5f, -0.5f,};

    /**
     * Thirty-six indices into the eight corners above, making twelve triangles, two for each face
     * of the cube.
     */
    short quadIndices[] = {0, 1, 2, 2, 1, 3, 2, 3, 4, 4, 3, 5, 4, 5, 6, 6, 5, 7, 6, 7, 0, 0, 7, 1, 1, 7,
            3, 3, 7, 5, 6, 0, 4, 4, 0, 2,};

    private float quadUvs[] = {0, 0, 1, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0.1f, 0.1f, 1, 0, 1, 0, 1, 0, 0, 0,
            1, 1, 0, 0, 1, 0.5f, 0.5f, 0.5f, 1,};

    boolean rendering3d = false;

    /**
     * Returns a compiled shader handle, or 0 when the shader cannot be created or fails to
     * compile. On failure, the info log is written to the app log and the shader object is
     * deleted, so callers only need to test for 0.
     */
    private int compileShader(int type, String shaderCode) {

        GL20 gl = Gdx.graphics.getGL20();

        int shader = 0;
        // libGDX's GL bindings write query results into a direct buffer; only the first int of the
        // eight bytes is read.
        IntBuffer compiled = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder()).asIntBuffer();

        shader = gl.glCreateShader(type);

        if (shader != 0) {
            gl.glShaderSource(shader, shaderCode);
            gl.glCompileShader(shader);

            gl.glGetShaderiv(shader, GL20.GL_COMPILE_STATUS, compiled);

            // A status of 0 is GL_FALSE, meaning compilation failed.
            if (compiled.get(0) == 0) {
                System.out.println("shader compilation failed");
                Gdx.app.log(GameApp.logTag, gl.glGetShaderInfoLog(shader));
                gl.glDeleteShader(shader);
                shader = 0;
            }

        }
        return shader;

    }

    /**
     * Returns a linked program, or 0 if either shader or the link fails. The fragment shader is
     * only compiled once the vertex shader has succeeded, and create() tests the result for 0
     * before going on.
     */
    private int linkProgram(String vs, String fs) {

        int program = 0;
        int vertexShader = compileShader(GL20.GL_VERTEX_SHADER, vs);

        if (vertexShader != 0) {
            int fragmentShader = compileShader(GL20.GL_FRAGMENT_SHADER, fs);

            if (fragmentShader != 0) {

                program = Gdx.gl.glCreateProgram();

                if (program != 0) {
                    Gdx.gl.glAttachShader(program, vertexShader);
                    // checkGlError throws, so a failed attach aborts create instead of leaving a
                    // half-built program.
                    checkGlError("glAttachShader");

                    Gdx.gl.glAttachShader(program, fragmentShader);
                    checkGlError("glAttachShader");

                    Gdx.gl.glLinkProgram(program);

                    IntBuffer linkStatus = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder())
                            .asIntBuffer();

                    Gdx.gl.glGetProgramiv(program, GL20.GL_LINK_STATUS, linkStatus);

                    // On a failed link, the program is deleted and 0 is returned, after the log
                    // has been printed.
                    if (linkStatus.get(0) == 0) {
                        System.out.println("link failed");
                        Gdx.app.log(GameApp.logTag, "Error linking program:");
                        Gdx.app.log(GameApp.logTag, Gdx.gl.glGetProgramInfoLog(program));

                        Gdx.gl.glDeleteProgram(program);
                        program = 0;
                    }

                }
            }
        }

        return program;

    }

    /* sound control */

    public static void loadSound(String sound) {

        // Preloads a sound under its name; the asset loaded is the name plus ".mp3". A second call
        // with the same name does nothing because the cache entry already exists.
        if (SkinnedMesh.soundCache.get(sound) == null) {

            Sound s = Gdx.audio.newSound(Gdx.files.internal(sound + ".mp3"));
            SkinnedMesh.soundCache.put(sound, s);

        }

    }

    /**
     * Loads and caches the sound on first use, so the first call also pays the load cost. Later
     * calls reuse the cached Sound and start a new instance each time.
     */
    public static void playSound(String sound, float volume) {

        Sound s = (Sound) SkinnedMesh.soundCache.get(sound);

        if (s == null) {

            s = Gdx.audio.newSound(Gdx.files.internal(sound + ".mp3"));
            SkinnedMesh.soundCache.put(sound, s);

        }

        s.play(volume);

    }

    /**
     * Lays out the alphabet row by row on a grid of fSize by fSize cells, in units of 1/fSize.
     * With fSize 8, 'A' is at (0,0), 'H' at (0.875,0) and 'I' starts the next row at (0,0.125). It
     * also updates the static fontSize that mapTextCoords reads.
     */
    static void buildGlyphLayout(String alphabet, int fSize) {

        fontSize = fSize;

        float col = 0;
        float row = 0;

        for (int i = 0; i < alphabet.length(); i++) {

            char c = alphabet.charAt(i);

            // Stops at the first character whose code is above 128, and leaves that character and
            // all later ones without a cell.
            if (c > 128) {
                break;
            }

            glyphs[c].offsetX = col;
            glyphs[c].offsetY = row;

            col += 1.0f / fSize;

            // With fSize 8 each step of 0.125 is exact in binary, so eight steps sum to exactly 1
            // and the column wraps to a new row.
            if (col == 1) {
                row += 1.0f / fSize;
                col = 0;
            }

        }

    }

    /**
     * Writes the bytes over any earlier save, since append is false.
     */
    public static void saveData(byte[] bytes) {

        FileHandle fh = Gdx.files.local(saveFileName);
        fh.writeBytes(bytes, false);

    }

    /* maps each quad (6 vertices) to the glyph cell of the character at its grid position */

    public static void mapTextCoords(float vertices[], String text, float uvs[]) {

        // Width of one glyph cell, for example 0.125 when fontSize is 8. The fallback UV below
        // uses 1 - offset on both axes, which is the origin of the last cell in the grid.
        float offset = 1 / fontSize;

        // vertices holds 2D positions; each step takes 12 floats, or six xy pairs, which form the
        // two triangles of one character quad.
        for (int i = 0; i < vertices.length; i += 12) {

            // The minimum search starts at 1, so quad coordinates are expected to lie in the 0..1
            // range of the text grid.
            float minX = 1;
            if (vertices[i] < minX) {
                minX = vertices[i];
            }
            if (vertices[i + 2] < minX) {
                minX = vertices[i + 2];
            }
            if (vertices[i + 4] < minX) {
                minX = vertices[i + 4];
            }
            if (vertices[i + 6] < minX) {
                minX = vertices[i + 6];
            }
            if (vertices[i + 8] < minX) {
                minX = vertices[i + 8];
            }
            if (vertices[i + 10] < minX) {
                minX = vertices[i + 10];
            }

            // The same minimum search on the y coordinates, at the odd offsets.
            float minY = 1;
            if (vertices[i + 1] < minY) {
                minY = vertices[i + 1];
            }
            if (vertices[i + 3] < minY) {
                minY = vertices[i + 3];
            }
            if (vertices[i + 5] < minY) {
                minY = vertices[i + 5];
            }
            if (vertices[i + 7] < minY) {
                minY = vertices[i + 7];
            }
            if (vertices[i + 9] < minY) {
                minY = vertices[i + 9];
            }
            if (vertices[i + 11] < minY) {
                minY = vertices[i + 11];
            }

            // Turns the quad's grid cell into an index into text, row by row. For example, with
            // fontSize 8, a quad whose minimum corner is (0.25,0.125) gives round(2) + round(1)*8
            // = 10, so it shows text.charAt(10).
            int idx = Math.round(fontSize * minX) + (Math.round(fontSize * minY)) * (int) fontSize;

            // Cells past the end of the text get the fallback UV instead of a glyph.
            if (idx < text.length()) {

                for (int u = 0; u < 12; u += 2) {

                    // Each UV is the glyph's cell origin plus the vertex's offset inside its own
                    // quad, so a quad of size 1/fontSize maps onto exactly one atlas cell.
                    uvs[i + u] = glyphs[text.charAt(idx)].offsetX + (vertices[i + u] - minX);
                    uvs[i + u + 1] = glyphs[text.charAt(idx)].offsetY + (vertices[i + u + 1] - minY);

                }

            } else {

                // All six vertices of an empty cell collapse to the same UV point, so the quad
                // shows that one texel.
                for (int u = 0; u < 12; u += 2) {

                    uvs[i + u] = 1 - offset;
                    uvs[i + u + 1] = 1 - offset;

                }

            }

        }

    }

    /**
     * Returns the whole contents of one of two bundled level files, chosen by lvl1.
     */
    public static byte[] readLevelData(boolean lvl1, int numAchieved) {

        return (lvl1) ? Gdx.files.internal("lvl1.dat").readBytes() : Gdx.files
                .internal("untitled.dat").readBytes();

    }

    /**
     * Recomputes the perspective for a new zoom, using the same aspect-to-field-of-view table as
     * resize, and copies the result into projectionBuffer.
     */
    private void updateProjection(float zoomScale) {

        float fullScreenRatio = world.screenWidth / world.screenHeight;

        // The ratios are compared exactly: 4:3 is 1.3333334f as a float, 3:2 is 1.5 and 16:10 is
        // 1.6. Any other ratio, such as 16:9 (about 1.7778), falls through to 46.2 degrees.
        if (fullScreenRatio == 1.3333334f) {
            fieldOfView = 54;
        }
        else if (fullScreenRatio == 1.5f) {
            fieldOfView = 50;
        }
        else if (fullScreenRatio == 1.6f) {
            fieldOfView = 50;
        }
        else {
            fieldOfView = 46.2f;
        }

        world.setPerspective(fieldOfView, fullScreenRatio, 0.2f, 110.0f, zoomScale);

        ((Buffer) projectionBuffer).position(0);
        // The buffer is rewound before the put, and again after it because put advances the
        // position, so GL reads all 16 floats from the start.
        projectionBuffer.put(world.projectionMatrix);
        ((Buffer) projectionBuffer).position(0);

    }

    /**
     * Plays a single instance at full volume, loading and caching the sound on first use in the
     * same way as playSound.
     */
    public static void playSoundOnce(String sound) {

        Sound s = (Sound) SkinnedMesh.soundCache.get(sound);

        if (s == null) {

            s = Gdx.audio.newSound(Gdx.files.internal(sound + ".mp3"));
            SkinnedMesh.soundCache.put(sound, s);

        }

        s.play(1.0f);

    }

    /**
     * Starts a looping instance at the given volume. The returned instance id is not kept, so the
     * loop can only be stopped through calls on the whole Sound, such as pauseSound.
     */
    public static void loopSound(String sound, float volume) {

        Sound s = (Sound) SkinnedMesh.soundCache.get(sound);

        if (s == null) {

            s = Gdx.audio.newSound(Gdx.files.internal(sound + ".mp3"));
            SkinnedMesh.soundCache.put(sound, s);

        }

        s.loop(volume);

    }

    /**
     * Plays the vehicle model's primary sound at full volume, unless sound is off or the model has
     * no primary sound.
     */
    public static void playStartEffect(Vehicle vehicle) {

        if (soundEnabled && vehicle.model.primarySound != null) {

            vehicle.model.primarySound.play(1.0f);

        }

    }

    /**
     * Pauses every instance of a cached sound; a name that was never loaded is ignored and nothing
     * is loaded.
     */
    public static void pauseSound(String sound) {

        Sound s = (Sound) SkinnedMesh.soundCache.get(sound);

        if (s != null) {

            s.pause();

        }

    }

    /**
     * Loads and caches an unknown name before resuming it. A freshly loaded sound has nothing
     * paused, so only an earlier pauseSound makes the resume audible.
     */
    public static void resumeSound(String sound, float volume) {

        Sound s = (Sound) SkinnedMesh.soundCache.get(sound);

        if (s == null) {

            s = Gdx.audio.newSound(Gdx.files.internal(sound + ".mp3"));
            SkinnedMesh.soundCache.put(sound, s);

        }

        s.resume();

    }

    /**
     * Plays the model's secondary sound at full volume when sound is on and the sound exists.
     */
    public static void playEndEffect(Vehicle vehicle) {

        if (soundEnabled && vehicle.model.secondarySound != null) {
            vehicle.model.secondarySound.play(1.0f);
        }

    }

    /**
     * Replaces channel 1 with a new looping track but does not start it; selectMusicTrack(1) does
     * that later.
     */
    public static void playMusicChannel1(String sound) {

        // Clearing the selection when channel 1 is the current one stops selectMusicTrack(1) from
        // skipping the new track as already selected.
        if (currentMusicChannel == 1) {
            currentMusicChannel = -1;
        }

        if (musicChannel1 != null) {
            // The old Music is released before the slot is overwritten.
            musicChannel1.dispose();
        }

        musicChannel1 = Gdx.audio.newMusic(Gdx.files.internal(sound + ".mp3"));
        musicChannel1.setLooping(true);

    }

    /**
     * Prefers the model's secondary sound and falls back to the primary one; nothing plays when
     * both are null or sound is off.
     */
    public static void playHitEffect(Vehicle vehicle) {

        if (soundEnabled) {

            if (vehicle.model.secondarySound != null) {

                if (vehicle.model.secondarySound != null) {

                    vehicle.model.secondarySound.play(1.0f);

                }

            }
            else {

                if (vehicle.model.primarySound != null) {

                    if (vehicle.model.primarySound != null) {

                        vehicle.model.primarySound.play(1.0f);

                    }

                }

            }

        }

    }

    /**
     * Same as playMusicChannel1 but not looping. When selectMusicTrack starts this track, it
     * attaches a MusicEndListener for when playback finishes.
     */
    public static void playMusicChannel1Once(String sound) {

        if (currentMusicChannel == 1) {
            currentMusicChannel = -1;
        }

        if (musicChannel1 != null) {
            musicChannel1.dispose();
        }

        musicChannel1 = Gdx.audio.newMusic(Gdx.files.internal(sound + ".mp3"));
        musicChannel1.setLooping(false);

    }

    /**
     * Plays the model's tertiary sound at full volume when sound is on.
     */
    public static void playUnitEffect(Vehicle vehicle) {

        if (soundEnabled) {
            vehicle.model.tertiarySound.play(1.0f);
        }

    }

    /**
     * Replaces channel 2 with a new looping track without starting it, clearing the selection if
     * channel 2 was current.
     */
    public static void playMusicChannel2(String sound) {

        if (currentMusicChannel == 2) {
            currentMusicChannel = -1;
        }

        if (musicChannel2 != null) {
            musicChannel2.dispose();
        }

        musicChannel2 = Gdx.audio.newMusic(Gdx.files.internal(sound + ".mp3"));
        musicChannel2.setLooping(true);

    }

    /**
     * Plays the model's quaternary sound at full volume when sound is on.
     */
    public static void playBuildEffect(Vehicle vehicle) {

        if (soundEnabled) {
            vehicle.model.quaternarySound.play(1.0f);
        }

    }

    /**
     * Replaces channel 3 with a new looping track without starting it, clearing the selection if
     * channel 3 was current.
     */
    public static void playMusicChannel3(String sound) {

        if (currentMusicChannel == 3) {
            currentMusicChannel = -1;
        }

        if (musicChannel3 != null) {
            musicChannel3.dispose();
        }

        musicChannel3 = Gdx.audio.newMusic(Gdx.files.internal(sound + ".mp3"));
        musicChannel3.setLooping(true);

    }

    /**
     * Replaces channel 4 with a new looping track without starting it, clearing the selection if
     * channel 4 was current.
     */
    public static void playMusicChannel4(String sound) {

        if (currentMusicChannel == 4) {
            currentMusicChannel = -1;
        }

        if (musicChannel4 != null) {
            musicChannel4.dispose();
        }

        musicChannel4 = Gdx.audio.newMusic(Gdx.files.internal(sound + ".mp3"));
        musicChannel4.setLooping(true);

    }

    public static void setLoadingTrack(String track) {
        loadingTrack = track;
    }

    /* plays the selected channel at full volume and mutes the others */

    public static void selectMusicTrack(int track) {

        if (!musicEnabled) {
            return;
        }

        // Each case writes the volume of all four channels, so all four slots must have been
        // created through their playMusicChannel methods before this runs. Track numbers outside 1
        // to 4 change nothing.
        switch (track) {

            case 1:

                // Selecting the channel that is already current does nothing, not even a volume
                // reset.
                if (currentMusicChannel != 1) {
                    currentMusicChannel = 1;

                    // A stopped channel is started here. A channel that is still playing muted is
                    // only unmuted, so it goes on from its current position instead of restarting.
                    if (!musicChannel1.isPlaying()) {

                        musicChannel1.play();

                        // Only channel 1 can be non-looping, through playMusicChannel1Once, so
                        // only this case attaches an end listener.
                        if (!musicChannel1.isLooping()) {
                            musicChannel1.setOnCompletionListener(new MusicEndListener());
                        }

                        musicChannel1.setVolume(1.0f);
                        musicChannel2.setVolume(0.0f);
                        musicChannel3.setVolume(0.0f);
                        musicChannel4.setVolume(0.0f);

                        return;

                    }

                    musicChannel1.setVolume(1.0f);
                    musicChannel2.setVolume(0.0f);
                    musicChannel3.setVolume(0.0f);
                    musicChannel4.setVolume(0.0f);

                }

                break;

            case 2:

                if (currentMusicChannel != 2) {
                    currentMusicChannel = 2;

                    // Same pattern for channel 2: start it if it is stopped, then give it full
                    // volume and mute the others.
                    if (!musicChannel2.isPlaying()) {

                        musicChannel2.play();
                        musicChannel1.setVolume(0.0f);
                        musicChannel2.setVolume(1.0f);
                        musicChannel3.setVolume(0.0f);
                        musicChannel4.setVolume(0.0f);
                        return;

                    }

                    musicChannel1.setVolume(0.0f);
                    musicChannel2.setVolume(1.0f);
                    musicChannel3.setVolume(0.0f);
                    musicChannel4.setVolume(0.0f);

                }

                break;

            case 3:

                if (currentMusicChannel != 3) {
                    currentMusicChannel = 3;

                    if (!musicChannel3.isPlaying()) {

                        musicChannel3.play();
                        musicChannel1.setVolume(0.0f);
                        musicChannel2.setVolume(0.0f);
                        musicChannel3.setVolume(1.0f);
                        musicChannel4.setVolume(0.0f);

                        return;

                    }

                    musicChannel1.setVolume(0.0f);
                    musicChannel2.setVolume(0.0f);
                    musicChannel3.setVolume(1.0f);
                    musicChannel4.setVolume(0.0f);

                }

                break;

            case 4:

                if (currentMusicChannel != 4) {
                    currentMusicChannel = 4;

                    if (!musicChannel4.isPlaying()) {

                        musicChannel4.play();
                        musicChannel1.setVolume(0.0f);
                        musicChannel2.setVolume(0.0f);
                        musicChannel3.setVolume(0.0f);
                        musicChannel4.setVolume(1.0f);

                        return;

                    }

                    musicChannel1.setVolume(0.0f);
                    musicChannel2.setVolume(0.0f);
                    musicChannel3.setVolume(0.0f);
                    musicChannel4.setVolume(1.0f);

                }

                break;

        }

    }

    public static void setMenuTrack(String track) {
        menuTrack = track;
    }

    public static void setGameTrack(String track) {
        gameTrack = track;
    }

    public static void setEndTrack(String track) {
        endTrack = track;
    }

    /**
     * Logs and throws on any pending GL error, so a failed GL call during setup stops create
     * instead of continuing silently.
     */
    private void checkGlError(String op) {
        int error = Gdx.gl20.glGetError();
        if (error != GL20.GL_NO_ERROR) {
            Gdx.app.log("opengl", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

    /**
     * Releases all four channels that exist. The fields keep the released objects, so channels
     * must be recreated before selectMusicTrack is called again.
     */
    public static void disposeMusic() {

        if (musicChannel1 != null) {
            musicChannel1.dispose();
        }

        if (musicChannel2 != null) {
            musicChannel2.dispose();
        }

        if (musicChannel3 != null) {
            musicChannel3.dispose();
        }

        if (musicChannel4 != null) {
            musicChannel4.dispose();
        }

    }

    public static void stub() {
    }

    /**
     * Draws the text of every visible label held in World.bufferA at its projected screen
     * position, within one begin/end pair of labelBatch.
     */
    public void drawPrimaryLabels() {

        if (World.bufferA.size() > 0) {

            labelBatch.begin();

            for (int i = 0; i < World.bufferA.size(); i++) {

                Vehicle label = (Vehicle) World.bufferA.elementAt(i);

                if (label.labelVisible) {

                    // The label's world position is copied into scratch space so that the label
                    // itself is not changed.
                    tempVector.set(label.position.x, label.position.y, label.position.z);

                    // A label that is not fixed lives in world space: it is shifted by the camera
                    // position and then moved into view space with World.viewMatrix. A fixed label
                    // is taken as already in view space.
                    if (label.fixedPosition != 1) {
                        tempVector.x += World.getCameraX();
                        tempVector.y += World.getCameraY();
                        tempVector.z += World.getCameraZ();
                        World.viewMatrix.transformVector(tempVector, tempVector);
                    }

                    labelPosition.x = tempVector.x;
                    labelPosition.y = tempVector.y;
                    labelPosition.z = tempVector.z;

                    // Projects the point to screen pixels with the PerspectiveCamera built in
                    // resize, whose field of view matches the scene's.
                    camera.project(labelPosition);

                    // The label's own scale is multiplied by the ratio of the screen to 1280x720.
                    // For example, labelScale 1 on a 1920x1080 screen gives 1.5 on both axes.
                    labelFont.setScale(label.labelScale * world.scaleZ, label.labelScale * world.scaleW);

                    float screenX = labelPosition.x;
                    // drawMultiLine places text by its top edge, so raising y by half the text
                    // height centres the text vertically on the projected point.
                    float screenY = labelPosition.y + labelFont.getBounds(label.labelText).height / 2.0f;

                    labelFont.drawMultiLine(labelBatch, label.labelText, screenX, screenY);

                }

            }

            labelBatch.end();
            // The batch leaves no program bound and blending off: the layers drawn after the labels
            // select their programs again.
            Gdx.gl.glUseProgram(defaultProgram);
            // With lastShaderType at 0, the next useProgram call binds its program and sets the
            // blend mode again.
            lastShaderType = 0;

        }

    }

    /**
     * Stores the zoom so that later resizes keep it, and rebuilds the projection at once.
     */
    public void setZoom(float zoom) {
        uiScale = zoom;
        updateProjection(uiScale);
    }

    /**
     * Font 0 is ggfont2 at 0.7 times the screen scale, and font 1 is ggfont at 1.0 times. The old
     * font is disposed before its replacement is loaded, and any other value keeps the current
     * font.
     */
    public void selectFont(int font) {

        switch (font) {

            case 0:
                labelFont.dispose();
                labelFont = new BitmapFont(Gdx.files.internal("ggfont2.fnt"), Gdx.files.internal("ggfont2.png"),
                        false);
                labelFont.setColor(1f, 1f, 1f, 1f);
                labelFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
                labelFont.setScale(world.scaleZ * 0.7f, world.scaleW * 0.7f);
                break;

            case 1:
                labelFont.dispose();
                labelFont = new BitmapFont(Gdx.files.internal("ggfont.fnt"), Gdx.files.internal("ggfont.png"),
                        false);
                labelFont.setColor(1f, 1f, 1f, 1f);
                labelFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
                labelFont.setScale(world.scaleZ * 1.0f, world.scaleW * 1.0f);
                break;

            default:
                break;

        }

    }

    public void onTap(int x, int y) {

    }

    public void onBaseCreated(Base unit) {

    }

    /* switches program and blend mode only when the selection changed */

    public void useProgram(Base unit, int shaderType) {

        // Type 1 picks a program from the unit's flags: textureProgram if lightmapped,
        // brightProgram if lit, otherwise alphaProgram. Type 2 uses defaultProgram with additive
        // blending, and type 3 uses brightProgram with normal alpha blending. Types 1 and 3 can
        // bind the same program, but they record different types, so switching between them still
        // rebinds.
        switch (shaderType) {

            case 1:

                if (unit.lightmapped == 1) {
                    if (lastShaderType == shaderType && lastShaderVariant == 4) {
                        break;
                    }
                    lastShaderType = shaderType;
                    lastShaderVariant = 4;
                    Gdx.gl.glUseProgram(textureProgram);
                }
                else if (unit.lighting == 1) {
                    if (lastShaderType == shaderType && lastShaderVariant == 0) {
                        break;
                    }
                    lastShaderType = shaderType;
                    lastShaderVariant = 0;
                    Gdx.gl.glUseProgram(brightProgram);
                }
                else {
                    if (lastShaderType == shaderType && lastShaderVariant == 3) {
                        break;
                    }
                    lastShaderType = shaderType;
                    lastShaderVariant = 3;
                    Gdx.gl.glUseProgram(alphaProgram);
                }

                // The blend state is set only when the program actually changes; a skipped call
                // leaves the blending of the previous call in place.
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                break;

            case 2:

                if (lastShaderType == shaderType && lastShaderVariant == 1) {
                    break;
                }
                lastShaderType = shaderType;
                lastShaderVariant = 1;
                Gdx.gl.glUseProgram(defaultProgram);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                // Additive blending: the source colour scaled by its alpha is added to what is
                // already there. A half-transparent white item over grey therefore brightens the
                // grey instead of covering it.
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                break;

            case 3:

                if (lastShaderType == shaderType && lastShaderVariant == 0) {
                    break;
                }
                lastShaderType = shaderType;
                lastShaderVariant = 0;
                Gdx.gl.glUseProgram(brightProgram);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                break;

            default:
                break;

        }

    }

    public void onVehicleCreated(Vehicle sprite) {

    }

    public void onMeshCreated(Mesh tile) {

    }

    /**
     * Same projection and drawing as drawPrimaryLabels, for the labels in World.bufferB. It runs
     * last in the off-screen pass, and the program and shader cache are not reset afterwards.
     */
    public void drawSecondaryLabels() {

        if (World.bufferB.size() > 0) {

            labelBatch.begin();

            for (int i = 0; i < World.bufferB.size(); i++) {

                Vehicle label = (Vehicle) World.bufferB.elementAt(i);

                if (label.labelVisible) {

                    tempVector.set(label.position.x, label.position.y, label.position.z);

                    if (label.fixedPosition != 1) {
                        tempVector.x += World.getCameraX();
                        tempVector.y += World.getCameraY();
                        tempVector.z += World.getCameraZ();
                        World.viewMatrix.transformVector(tempVector, tempVector);
                    }

                    labelPosition.x = tempVector.x;
                    labelPosition.y = tempVector.y;
                    labelPosition.z = tempVector.z;

                    camera.project(labelPosition);

                    labelFont.setScale(label.labelScale * world.scaleZ, label.labelScale * world.scaleW);

                    float screenX = labelPosition.x;
                    float screenY = labelPosition.y + labelFont.getBounds(label.labelText).height / 2.0f;

                    labelFont.drawMultiLine(labelBatch, label.labelText, screenX, screenY);

                }

            }

            labelBatch.end();

        }

    }

    /**
     * Asks the screen reader for one screen by number, passing true where initScreens passes
     * false.
     */
    public void loadScreen(int screen) {
        screenManager.advance(R.style.Theme_IAPTheme, null, world, true, screen);
    }

    public void onPress(int x, int y) {

    }

    /**
     * Draws one unit with the program that useProgram bound, so useProgram must run first for the
     * same unit. Lightmapped units take a two-texture path with the tex* locations; all other
     * units take a single-texture path with the default* locations.
     */
    public void drawUnit(Base unit) {

        GL20 r = Gdx.graphics.getGL20();

        if (unit.lightmapped == 1) {

            // Depth testing is switched off only for this unit and switched back on after the
            // draw.
            if (unit.noDepth == 1) {
                r.glDisable(GL20.GL_DEPTH_TEST);
            }

            // The base texture goes on unit 0 and the lightmap on unit 1, matching sTexture and
            // sTexture2 below. loadSpriteTexture adds them in that order.
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

            unit.textures[0].texture.bind();

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);

            unit.textures[1].texture.bind();

            // The unit's colour is copied into its buffer only when it has changed, then rewound
            // so glUniform4fv reads four floats from the start.
            if (unit.model.colorDirty) {
                ((Buffer) unit.model.colorBuffer).position(0);
                unit.model.colorBuffer.put(unit.getColor());
                ((Buffer) unit.model.colorBuffer).position(0);
                unit.model.colorDirty = false;
            }

            // extraBuffer supplies the second UV set that the blend shader reads as aUVCoord2.
            r.glVertexAttribPointer(texUv2Loc, 2, GL20.GL_FLOAT, false, 0, unit.model.extraBuffer);

            r.glEnableVertexAttribArray(texUv2Loc);

            // Points the sTexture2 sampler at texture unit 1.
            r.glUniform1i(texTexture2Loc, 1);

            Gdx.gl.glUniform4fv(texColorLoc, 1, unit.model.colorBuffer);

            r.glVertexAttribPointer(texVertexLoc, 3, GL20.GL_FLOAT, false, 0, unit.model.positionBuffer);

            r.glEnableVertexAttribArray(texVertexLoc);

            r.glVertexAttribPointer(texNormalLoc, 3, GL20.GL_FLOAT, false, 0, unit.model.normalBuffer);

            r.glEnableVertexAttribArray(texNormalLoc);

            r.glVertexAttribPointer(texUvLoc, 2, GL20.GL_FLOAT, false, 0, unit.model.uvBuffer);

            r.glEnableVertexAttribArray(texUvLoc);

            r.glUniform1i(texTextureLoc, 0);

            if (unit.cameraRelative != 1) {

                /* rebuild the model matrix only when rotation or position changed */

                if (unit.model.lastRotation.x != unit.rotation.x || unit.model.lastRotation.y != unit.rotation.y
                        || unit.model.lastRotation.z != unit.rotation.z
                        || unit.model.lastPosition.x != unit.position.x
                        || unit.model.lastPosition.y != unit.position.y
                        || unit.model.lastPosition.z != unit.position.z) {

                    unit.model.lastRotation.set(unit.rotation);
                    unit.model.lastPosition.set(unit.position);

                    unit.model.modelMatrix.idt();

                    // Rotations are applied in degrees, about Y then X then Z, and skipped
                    // entirely when all three angles are 0; scale is applied last.
                    if (unit.rotation.x != 0 || unit.rotation.y != 0 || unit.rotation.z != 0) {

                        unit.model.modelMatrix.rotate(0f, 1f, 0f, unit.rotation.y);
                        unit.model.modelMatrix.rotate(1f, 0f, 0f, unit.rotation.x);
                        unit.model.modelMatrix.rotate(0f, 0f, 1f, unit.rotation.z);

                    }

                    // The model matrix uploaded as uMMatrix holds only rotation and scale here.
                    // The shaders use it only to turn normals, with w set to 0, so translation is
                    // not needed in it.
                    unit.model.modelMatrix.scale(unit.scale.x, unit.scale.y, unit.scale.z);

                    unit.model.modelBuffer.put(unit.model.modelMatrix.val);
                    ((Buffer) unit.model.modelBuffer).position(0);

                }

                // The final matrix is projection × camera rotation × translation × model. The
                // translation is the unit position plus the camera position: for example, x 5 with
                // a camera x of -3 places the unit at 2.
                unit.model.mvpMatrix.set(world.projectionMatrix);
                unit.model.mvpMatrix.mul(rotationMatrix);

                unit.model.translationMatrix.idt();

                unit.model.translationMatrix.setTranslation(unit.position.x + World.getCameraX(),
                        unit.position.y + World.getCameraY(), unit.position.z + World.getCameraZ());

                unit.model.translationMatrix.mul(unit.model.modelMatrix);

                unit.model.mvpMatrix.mul(unit.model.translationMatrix);

            }
            else {

                // A camera-relative unit rebuilds its model matrix every frame. Its MVP leaves out
                // the camera rotation, so it stays fixed relative to the view.
                unit.model.modelMatrix.idt();

                // The two branches give the same matrix. setTranslation only writes the
                // translation column, so scaling before or after it makes no difference; the real
                // difference is that the fixed branch turns off depth testing.
                if (unit.fixedPosition != 1) {

                    unit.model.modelMatrix.setTranslation(unit.position.x, unit.position.y,
                            unit.position.z);
                    unit.model.modelMatrix.scale(unit.scale.x, unit.scale.y, unit.scale.z);

                    unit.model.modelBuffer.put(unit.model.modelMatrix.val);
                    ((Buffer) unit.model.modelBuffer).position(0);

                    unit.model.mvpMatrix.set(world.projectionMatrix);

                    unit.model.mvpMatrix.mul(unit.model.modelMatrix);

                }
                else {

                    r.glDisable(GL20.GL_DEPTH_TEST);

                    unit.model.modelMatrix.scale(unit.scale.x, unit.scale.y, unit.scale.z);

                    unit.model.modelMatrix.setTranslation(unit.position.x, unit.position.y, unit.position.z);

                    unit.model.modelBuffer.put(unit.model.modelMatrix.val);
                    ((Buffer) unit.model.modelBuffer).position(0);

                    unit.model.mvpMatrix.set(world.projectionMatrix);

                    unit.model.mvpMatrix.mul(unit.model.modelMatrix);

                }

            }

            r.glUniformMatrix4fv(texProjectionLoc, 1, false, projectionBuffer);

            r.glUniformMatrix4fv(texModelLoc, 1, false, unit.model.modelBuffer);

            // The MVP is copied into the model's direct buffer and rewound before upload on every
            // draw, since the camera may have moved.
            unit.model.mvpBuffer.put(unit.model.mvpMatrix.val);
            ((Buffer) unit.model.mvpBuffer).position(0);

            r.glUniformMatrix4fv(texMvpLoc, 1, false, unit.model.mvpBuffer);

            // Draws the model as unindexed triangles, reading getVertexCount() vertices from the
            // attribute buffers.
            Gdx.gl.glDrawArrays(GL20.GL_TRIANGLES, 0, unit.model.getVertexCount());

            if (unit.noDepth == 1) {
                r.glEnable(GL20.GL_DEPTH_TEST);
            }

            // Turns off the second UV attribute so that the next single-texture draw does not keep
            // reading extraBuffer.
            r.glDisableVertexAttribArray(texUv2Loc);

        }
        else {

            if (unit.noDepth == 1) {
                r.glDisable(GL20.GL_DEPTH_TEST);
            }

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

            // textureIndex chooses among the unit's textures, so a unit can change its look by
            // index without rebinding buffers.
            if (unit.textures[unit.textureIndex].texture != null) {
                unit.textures[unit.textureIndex].texture.bind();
            }
            else {
                // a downloaded texture arrives as a pixmap and is built here, on the GL thread
                unit.textures[unit.textureIndex].loadTexture(unit);
                unit.textures[unit.textureIndex].texture.bind();
            }

            // Same dirty-colour upload as the lightmapped path.
            if (unit.model.colorDirty) {
                ((Buffer) unit.model.colorBuffer).position(0);
                unit.model.colorBuffer.put(unit.getColor());
                ((Buffer) unit.model.colorBuffer).position(0);
                unit.model.colorDirty = false;
            }

            Gdx.gl.glUniform4fv(defaultColorLoc, 1, unit.model.colorBuffer);

            r.glVertexAttribPointer(defaultVertexLoc, 3, GL20.GL_FLOAT, false, 0, unit.model.positionBuffer);

            r.glEnableVertexAttribArray(defaultVertexLoc);

            r.glVertexAttribPointer(defaultNormalLoc, 3, GL20.GL_FLOAT, false, 0, unit.model.normalBuffer);

            r.glEnableVertexAttribArray(defaultNormalLoc);

            r.glVertexAttribPointer(defaultUvLoc, 2, GL20.GL_FLOAT, false, 0, unit.model.uvBuffer);

            r.glEnableVertexAttribArray(defaultUvLoc);

            r.glUniform1i(defaultTextureLoc, 0);

            // A world-space unit takes the cached rotation-and-scale matrix and the per-frame
            // camera rotation from updateCamera.
            if (unit.cameraRelative != 1) {

                if (unit.model.lastRotation.x != unit.rotation.x || unit.model.lastRotation.y != unit.rotation.y
                        || unit.model.lastRotation.z != unit.rotation.z
                        || unit.model.lastPosition.x != unit.position.x
                        || unit.model.lastPosition.y != unit.position.y
                        || unit.model.lastPosition.z != unit.position.z) {

                    unit.model.lastRotation.set(unit.rotation);
                    unit.model.lastPosition.set(unit.position);

                    unit.model.modelMatrix.idt();

                    if (unit.rotation.x != 0 || unit.rotation.y != 0 || unit.rotation.z != 0) {

                        unit.model.modelMatrix.rotate(0f, 1f, 0f, unit.rotation.y);
                        unit.model.modelMatrix.rotate(1f, 0f, 0f, unit.rotation.x);
                        unit.model.modelMatrix.rotate(0f, 0f, 1f, unit.rotation.z);

                    }

                    unit.model.modelMatrix.scale(unit.scale.x, unit.scale.y, unit.scale.z);

                    unit.model.modelBuffer.put(unit.model.modelMatrix.val);
                    ((Buffer) unit.model.modelBuffer).position(0);

                }

                // The translation is written after the model buffer upload, so uMMatrix stays
                // rotation and scale while the MVP includes the camera-relative position. It is
                // set every frame because the camera can move while the unit stays still.
                unit.model.modelMatrix.setTranslation(unit.position.x + World.getCameraX(),
                        unit.position.y + World.getCameraY(), unit.position.z + World.getCameraZ());

                // rotatedMatrix already holds projection × camera rotation, so updateCamera must
                // have run this frame before any unit is drawn.
                unit.model.mvpMatrix.set(rotatedMatrix);

                unit.model.mvpMatrix.mul(unit.model.modelMatrix);

            }
            else {

                // Camera-relative units are built here as in the lightmapped path, with projection
                // × model only.
                unit.model.modelMatrix.idt();

                if (unit.fixedPosition != 1) {

                    unit.model.modelMatrix.setTranslation(unit.position.x, unit.position.y,
                            unit.position.z);
                    unit.model.modelMatrix.scale(unit.scale.x, unit.scale.y, unit.scale.z);

                    unit.model.modelBuffer.put(unit.model.modelMatrix.val);
                    ((Buffer) unit.model.modelBuffer).position(0);

                    unit.model.mvpMatrix.set(world.projectionMatrix);

                    unit.model.mvpMatrix.mul(unit.model.modelMatrix);

                }
                else {

                    r.glDisable(GL20.GL_DEPTH_TEST);

                    unit.model.modelMatrix.scale(unit.scale.x, unit.scale.y, unit.scale.z);

                    unit.model.modelMatrix.setTranslation(unit.position.x, unit.position.y, unit.position.z);

                    unit.model.modelBuffer.put(unit.model.modelMatrix.val);
                    ((Buffer) unit.model.modelBuffer).position(0);

                    unit.model.mvpMatrix.set(world.projectionMatrix);

                    unit.model.mvpMatrix.mul(unit.model.modelMatrix);

                }

            }

            r.glUniformMatrix4fv(defaultProjectionLoc, 1, false, projectionBuffer);

            r.glUniformMatrix4fv(defaultModelLoc, 1, false, unit.model.modelBuffer);

            unit.model.mvpBuffer.put(unit.model.mvpMatrix.val);
            ((Buffer) unit.model.mvpBuffer).position(0);

            r.glUniformMatrix4fv(defaultMvpLoc, 1, false, unit.model.mvpBuffer);

            // Same unindexed triangle draw as the lightmapped path.
            Gdx.gl.glDrawArrays(GL20.GL_TRIANGLES, 0, unit.model.getVertexCount());

            if (unit.noDepth == 1) {
                r.glEnable(GL20.GL_DEPTH_TEST);
            }

        }

    }

    /**
     * Gives a pending sprite its textures from World.textureCache, creating and caching each one
     * on first use, so sprites that name the same file share one Texture. It clears texturePending
     * afterwards, so later calls do nothing.
     */
    public void loadSpriteTexture(Vehicle sprite) {

        if (sprite.texturePending) {

            // A remote texture first gets a cached placeholder and then an HTTP GET for the real
            // image. The listener is given the sprite to update when the pixels arrive.
            if (sprite.remoteTexture == 1) {

                /* show the placeholder texture while the real one is downloaded */

                CachedTexture st = (CachedTexture) World.textureCache.get("inova");

                // The placeholder is created once and reused for every remote sprite.
                if (st == null) {

                    st = new CachedTexture();

                    FileHandle textureHandle = (sprite.mipmapMode == 1) ? Gdx.files.internal("inova.png") : Gdx.files
                            .internal("inova.png");

                    // Passing true builds mipmaps, which the mipmap minification filter below
                    // needs.
                    st.texture = new Texture(textureHandle, true);

                    if (sprite.mipmapMode == 1) {
                        st.texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
                    }
                    else {
                        st.texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
                    }

                    // Repeat wrapping lets UVs outside 0 to 1 tile the texture.
                    st.texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);

                    st.name = "inova";

                    World.textureCache.put("inova", st);

                }

                sprite.addTexture(st);

                sprite.texturePending = false;

                // The request is sent after texturePending is cleared, so a sprite triggers only
                // one download.
                HttpRequest httpRequest = new HttpRequest("GET");

                httpRequest.setUrl("http://www.studio.example/GG/" + sprite.textureName + ".png");

                PixmapResponseListener pixmapResponseListener = new PixmapResponseListener(sprite);

                Gdx.net.sendHttpRequest(httpRequest, pixmapResponseListener);

            }
            else {

                // A local texture is looked up by its name and loaded from the asset of that name
                // plus ".png" on a cache miss.
                CachedTexture st = (CachedTexture) World.textureCache.get(sprite.textureName);

                if (st == null) {

                    st = new CachedTexture();
                    FileHandle textureHandle = (sprite.mipmapMode == 1) ? Gdx.files.internal(sprite.textureName
                            + ".png") : Gdx.files.internal(sprite.textureName + ".png");

                    if (sprite.textureName.equals("NONE")) {
                        // an untextured item has no file: it is drawn in its colour over one white texel
                        Pixmap texel = new Pixmap(1, 1, Format.RGBA8888);
                        texel.setColor(1, 1, 1, 1);
                        texel.fill();
                        st.texture = new Texture(texel, true);
                    }
                    else {
                        st.texture = new Texture(textureHandle, true);
                    }

                    // The two filter branches set the same filters, minifying with
                    // MipMapLinearNearest and magnifying with Linear.
                    if (sprite.mipmapMode == 1) {
                        st.texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
                    }
                    else {
                        st.texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
                    }

                    st.texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);

                    st.name = sprite.textureName;

                    World.textureCache.put(sprite.textureName, st);

                }

                // The base texture is added first, so it becomes textures[0], the texture that
                // drawUnit binds on unit 0.
                sprite.addTexture(st);

                // A lightmapped sprite also gets its second texture, added after the base so it
                // lands at textures[1], where drawUnit expects the lightmap.
                if (sprite.lightmapped == 1) {

                    st = (CachedTexture) World.textureCache.get(sprite.secondTextureName);

                    if (st == null) {

                        st = new CachedTexture();
                        FileHandle textureHandle = (sprite.mipmapMode == 1) ? Gdx.files.internal(sprite.secondTextureName
                                + ".png") : Gdx.files.internal(sprite.secondTextureName + ".png");

                        st.texture = new Texture(textureHandle, true);

                        if (sprite.mipmapMode == 1) {
                            st.texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
                        }
                        else {
                            st.texture.setFilter(TextureFilter.MipMapLinearNearest, TextureFilter.Linear);
                        }

                        st.texture.setWrap(TextureWrap.Repeat, TextureWrap.Repeat);

                        st.name = sprite.secondTextureName;

                        World.textureCache.put(sprite.secondTextureName, st);

                    }

                    sprite.addTexture(st);

                }

                // The flag is cleared after the textures have been attached.
                sprite.texturePending = false;

            }

        }

    }

    public void onRelease(int x, int y) {

    }

    public void onDrag(int x, int y) {

    }

    public void onPause() {

    }

    public void onSuspend() {

    }

    public void onKeyFrame(int amount) {

    }

    public void onNewsLoaded() {

    }

    /**
     * Gives a vehicle its textures and its effect sounds once their names are settled.
     */
    public void add(Vehicle sprite) {
        loadSpriteTexture(sprite);
        sprite.model.loadSounds(sprite);
    }

    /**
     * Returns false here, which sends render down its first branch.
     */
    public boolean isPaused() {
        return false;
    }

    /**
     * Builds everything that render needs, in order. The world and screen data come first, then
     * the label font, glyph table, GL state and the program chain, and finally the frame buffer
     * and sprite batch. resize is called at the end so that the projection and label camera exist
     * before the first frame.
     */
    @Override
    public void create() {

        // Registers this object so that the touch and key callbacks below receive input.
        Gdx.input.setInputProcessor(this);

        projectionMatrix = new Matrix4();

        // Sixty-four bytes hold the 16 floats of a 4x4 matrix; the buffer is filled with the
        // identity matrix until resize overwrites it.
        projectionBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();

        ((Buffer) projectionBuffer.put(projectionMatrix.getValues())).position(0);

        // World.renderer must be set before initScreens, because the screen reader is given the
        // world to fill.
        world = new World();
        World.renderer = this;

        initScreens();

        labelBatch = new SpriteBatch();

        labelFont = new BitmapFont(Gdx.files.internal("ggfont.fnt"), Gdx.files.internal("ggfont.png"),
                false);
        labelFont.setColor(1f, 1f, 1f, 1f);
        labelFont.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        labelFont.setScale(world.scaleZ * 0.7f, world.scaleW * 0.7f);

        // Fills all 128 glyph slots before buildGlyphLayout writes into them; an empty slot there
        // would fail with a null reference.
        int i = glyphs.length;

        while (i-- > 0) {
            glyphs[i] = new Transform(this);
        }

        buildGlyphLayout(glyphAlphabet, 8);

        GL20 gl = Gdx.gl20;

        // Depth testing is on by default, face culling is off so both sides of a quad draw, and
        // blending uses standard source-alpha blending.
        gl.glEnable(GL20.GL_DEPTH_TEST);
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glEnable(GL20.GL_BLEND);

        /* enable alpha in textures */

        gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        float[] materialAmbient = {0.3f, 0.3f, 0.3f, 1};
        float[] materialDiffuse = {1, 1, 1, 1};
        float[] materialSpecular = {1f, 1f, 1f, 1f};
        float[] materialEmission = {1f, 1f, 1f, 1f};
        float[] materialShine = {32f};

        float mLightAmb[] = {0.2f, 0.2f, 0.2f, 0.0f};
        float mLightDif[] = {0, 0, 0, 0.0f};

        /* each program is only built when the previous one linked */

        textureProgram = linkProgram(vertexShaderBlend, fragmentShaderBlend);

        // Every texture-program location is read before the next program is linked. A missing
        // uMVPMatrix throws, because no unit could then be placed on screen.
        if (textureProgram != 0) {

            texVertexLoc = gl.glGetAttribLocation(textureProgram, "aVertex");

            texUvLoc = gl.glGetAttribLocation(textureProgram, "aUVCoord");

            texNormalLoc = gl.glGetAttribLocation(textureProgram, "aNormal");

            texTextureLoc = gl.glGetUniformLocation(textureProgram, "sTexture");

            texColorLoc = gl.glGetUniformLocation(textureProgram, "uColor");

            texModelLoc = gl.glGetUniformLocation(textureProgram, "uMMatrix");

            texMvpLoc = gl.glGetUniformLocation(textureProgram, "uMVPMatrix");
            checkGlError("glGetUniformLocation uMVPMatrix");

            if (texMvpLoc == -1) {
                throw new RuntimeException("Could not get attrib location for uMVPMatrix");
            }

            // The lightmap-only inputs are read here; drawUnit's two-texture path depends on them.
            texUv2Loc = gl.glGetAttribLocation(textureProgram, "aUVCoord2");
            texTexture2Loc = gl.glGetUniformLocation(textureProgram, "sTexture2");

            // Each program is linked only after the previous one linked, so a failure leaves every
            // later handle at 0 and skips the buffer setup at the end.
            alphaProgram = linkProgram(vertexShaderPlain, fragmentShaderAlpha);

            if (alphaProgram != 0) {

                colorKeyProgram = linkProgram(vertexShaderTint, fragmentShaderDarken);

                if (colorKeyProgram != 0) {

                    brightProgram = linkProgram(vertexShaderBasic, fragmentShaderBasic);

                    if (brightProgram != 0) {

                        defaultProgram = linkProgram(vertexShaderLit, fragmentShaderLit);

                        if (defaultProgram != 0) {

                            // The default locations are read only once all five programs have
                            // linked.
                            defaultProgramId = defaultProgram;

                            defaultVertexLoc = gl.glGetAttribLocation(defaultProgram, "aVertex");

                            defaultUvLoc = gl.glGetAttribLocation(defaultProgram, "aUVCoord");

                            defaultNormalLoc = gl.glGetAttribLocation(defaultProgram, "aNormal");

                            defaultTextureLoc = gl.glGetUniformLocation(defaultProgram, "sTexture");

                            defaultColorLoc = gl.glGetUniformLocation(defaultProgram, "uColor");

                            defaultModelLoc = gl.glGetUniformLocation(defaultProgram, "uMMatrix");

                            defaultMvpLoc = gl.glGetUniformLocation(defaultProgram, "uMVPMatrix");
                            checkGlError("glGetUniformLocation uMVPMatrix");
                            if (defaultMvpLoc == -1) {
                                throw new RuntimeException("Could not get attrib location for uMVPMatrix");
                            }

                            defaultUv2Loc = gl.glGetAttribLocation(defaultProgram, "aUVCoord2");
                            defaultTexture2Loc = gl.glGetUniformLocation(defaultProgram, "sTexture2");

                            // Clears to opaque black.
                            gl.glClearColor(0.0f, 0.0f, 0.0f, 1f);

                            // Receives the number of active attributes of the default program.
                            IntBuffer params = ByteBuffer.allocateDirect(4).asIntBuffer();

                            gl.glGetProgramiv(defaultProgramId, GL20.GL_ACTIVE_ATTRIBUTES, params);

                            // A frame buffer or batch left from an earlier create is disposed
                            // before it is replaced.
                            if (sceneBuffer != null) {
                                sceneBuffer.dispose();
                            }

                            // The scene is drawn at a fixed 1280x720 with a depth buffer, whatever
                            // the screen size, and stretched onto the screen afterwards.
                            sceneBuffer = new FrameBuffer(Format.RGBA8888, 1280, 720, true);

                            // Nearest filtering keeps the stretched scene's pixels sharp instead
                            // of blurring them.
                            sceneBuffer.getColorBufferTexture().setFilter(TextureFilter.Nearest,
                                    TextureFilter.Nearest);

                            if (spriteBatch != null) {
                                spriteBatch.dispose();
                            }

                            spriteBatch = new SpriteBatch();

                            // Sets the projection and label camera for the current window before
                            // the first frame.
                            resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

                        }

                    }

                }

            }

        }

    }

    public void onHide() {
    }

    public void onSelect(int index) {
    }

    @Override
    public void dispose() {
    }

    /**
     * Factory for vehicles; createUnit, createTile, createLabel and createEffect below do the same
     * for their engine types, each passing the id to the constructor.
     */
    public Vehicle createSprite(int id) {
        return new Vehicle(id);
    }

    /* keeps loading until the screen data reports it is complete */

    public void initScreens() {

        // Rewinds the reader, then calls advance repeatedly until it reports done, so this method
        // returns only when every screen has been loaded.
        screenManager.reset();

        while (!DataReader.done) {
            screenManager.advance(R.style.Theme_IAPTheme, null, world, false, 0);
        }

    }

    public Entity createUnit(int id) {

        return new Entity(id);
    }

    /**
     * Rewinds the screen reader without reading any screen.
     */
    public void clearScreens() {
        screenManager.reset();
    }

    public Mesh createTile(int id) {

        return new Mesh(id);

    }

    public void onShow() {

    }

    public Emitter createLabel(int id) {
        return new Emitter(id);
    }

    public void onFinish() {

    }

    public MobileBody createEffect(int id) {
        return new MobileBody(id);
    }

    /**
     * Returns the whole save file, or null when nothing has been saved yet.
     */
    public byte[] loadSaveBytes() {

        return Gdx.files.local(saveFileName).exists() ? Gdx.files.local(saveFileName).readBytes() : null;

    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * Reports every key press as handled; key releases, typed characters, mouse moves and
     * scrolling are all reported as unhandled.
     */
    @Override
    public boolean keyDown(int keycode) {
        return true;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    public void onUpdate() {

    }

    public void onDone() {

    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    public void onScene() {

    }

    public void onBeforeRender() {

    }

    public void onAfterRender() {

    }

    @Override
    public void pause() {
    }

    public void onInit() {

    }

    /**
     * Rebuilds the camera rotation, about X then Y then Z, and caches projection × rotation. It
     * must run after the world's camera angles are updated and before any layer draws.
     */
    public void updateCamera() {

        rotationMatrix.idt();

        rotationMatrix.rotate(1f, 0f, 0f, World.getCameraAngleX());
        rotationMatrix.rotate(0f, 1f, 0f, World.getCameraAngleY());
        rotationMatrix.rotate(0f, 0f, 1f, World.getCameraAngleZ());

        rotatedMatrix.set(world.projectionMatrix);
        rotatedMatrix.mul(rotationMatrix);

    }

    /**
     * Calls the three hooks, then takes one of two paths. The first path clears the screen and
     * draws only layer C and the primary labels, straight to the screen. The second advances the
     * world, draws every layer into sceneBuffer, and stretches the result over the screen.
     */
    @Override
    public void render() {

        onBeforeRender();

        onAfterRender();

        onInit();

        if (!isPaused()) {

            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            // The default program is bound and the shader cache reset, so the first useProgram
            // call of the frame always binds again.
            Gdx.gl.glUseProgram(defaultProgram);
            lastShaderType = 0;

            // The world's camera rotation is applied before updateCamera reads its angles.
            World.applyCameraRotation();

            world.updateListB();

            updateCamera();

            // The layer's items are sorted before drawing, so their order decides which items are
            // painted first.
            World.layerC.items.sort(0, World.layerC.items.size() - 1);
            World.layerC.draw(this);

            drawPrimaryLabels();

        }
        else {

            // The world is advanced and its lists and camera updated before anything is drawn, so
            // the frame shows the new state.
            world.tick();

            world.processEffects();

            world.onFrameEnd();

            world.updateListA();
            world.updateListC();
            world.updateListD();

            world.updateCamera();

            World.applyCameraRotation();

            onLayout();

            GL20 g = Gdx.gl20;

            /* draw the scene into the off-screen buffer, then stretch it over the screen */

            sceneBuffer.begin();

            g.glClearColor(0, 0, 0, 1);

            // The viewport is set to the frame buffer's size, so the scene fills the whole
            // off-screen target.
            Gdx.gl.glViewport(0, 0, sceneBuffer.getWidth(), sceneBuffer.getHeight());

            rendering3d = false;

            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            // Depth testing is turned on again for the opaque layers, since earlier draws may have
            // turned it off.
            g.glEnable(GL20.GL_DEPTH_TEST);

            Gdx.gl.glUseProgram(defaultProgram);
            lastShaderType = 0;

            updateCamera();

            // Layers A and B are drawn in their stored order; layers D, E, F and H are sorted
            // first.
            World.layerA.draw(this);

            World.layerB.draw(this);

            world.updateListB();

            World.layerD.items.sort(0, World.layerD.items.size() - 1);
            World.layerD.draw(this);

            World.layerE.items.sort(0, World.layerE.items.size() - 1);
            World.layerE.draw(this);

            drawPrimaryLabels();

            // Layer F and the triggers are depth-tested but do not write depth, so overlapping
            // translucent items do not hide one another.
            g.glDepthMask(false);

            World.layerF.items.sort(0, World.layerF.items.size() - 1);
            World.layerF.draw(this);

            World.triggers.draw(this);

            // Depth writes are restored before layer H.
            g.glDepthMask(true);

            World.layerH.items.sort(0, World.layerH.items.size() - 1);

            // Layer H is drawn with no depth test, on top of everything drawn before it.
            g.glDisable(GL20.GL_DEPTH_TEST);

            World.layerH.draw(this);

            drawSecondaryLabels();

            // Ends the off-screen pass, so the following clear and draw target the screen.
            sceneBuffer.end();

            g.glClearColor(0, 0, 0, 1);

            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

            spriteBatch.begin();
            // Stretches the whole frame buffer texture, with UVs 0 to 1, over the full screen size
            // held by the world.
            spriteBatch.draw(sceneBuffer.getColorBufferTexture(), 0, 0, world.screenWidth,
                    world.screenHeight, 0, 0, 1, 1);

            spriteBatch.end();

        }

    }

    /**
     * Records the screen size and derives two scale pairs. For example, at 1920x1080 the world
     * gets scaleX and scaleY of 2560/1920 and 1440/1080 (both about 1.333), and scaleZ and scaleW
     * of 1.5 each; the label font scale becomes 1.05.
     */
    @Override
    public void resize(int screenWidth, int screenHeight) {

        Gdx.gl.glViewport(0, 0, screenWidth, screenHeight);

        world.screenWidth = screenWidth;
        world.screenHeight = screenHeight;

        // Ratio of a 2560x1440 reference size to the screen.
        world.scaleX = (float)2560 / screenWidth;
        world.scaleY = (float)1440 / screenHeight;

        // Ratio of the screen to the 1280x720 reference used for the scene buffer and label
        // scaling.
        world.scaleZ = (float)screenWidth / 1280;
        world.scaleW = (float)screenHeight / 720;

        labelFont.setScale(world.scaleZ * 0.7f, world.scaleW * 0.7f);

        // A 1920x1080 screen gives about 1.7778, which matches none of the listed ratios and so
        // gets 46.2 degrees.
        float aspect = (float)screenWidth / screenHeight;

        if (aspect == 1.3333334f) {
            fieldOfView = 54;
        }
        else if (aspect == 1.5f) {
            fieldOfView = 50;
        }
        else if (aspect == 1.6f) {
            fieldOfView = 50;
        }
        else {
            fieldOfView = 46.2f;
        }

        world.setPerspective(fieldOfView, aspect, 0.2f, 110.0f, uiScale);

        // The buffer exists only once create has allocated it; without this test an earlier call
        // would fail on null.
        if (projectionBuffer != null) {

            ((Buffer) projectionBuffer).position(0);
            projectionBuffer.put(world.projectionMatrix);
            ((Buffer) projectionBuffer).position(0);

        }

        // The label camera uses the scene's field of view and the new pixel size, so
        // camera.project returns positions in screen pixels.
        camera = new PerspectiveCamera(fieldOfView, screenWidth, screenHeight);

        // The field now refers to the new camera's projection matrix.
        projectionMatrix = camera.projection;

    }

    @Override
    public void resume() {
    }

    public void onLoadDone() {

    }

    @Override
    public boolean scrolled(int amount) {
        return false;
    }

    public void onReset() {

    }

    /* only the first pointer is forwarded to the world */

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Pointer 0 is the first finger, or the mouse, so further fingers are ignored. Returning
        // false leaves the event unconsumed.
        if (pointer <= 0) {
            world.onTouchDown(screenX, screenY);
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Only drags of the first pointer reach the world.
        if (pointer <= 0) {
            world.onTouchDragged(screenX, screenY);
        }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Only releases of the first pointer reach the world.
        if (pointer <= 0) {
            world.onTouchUp(screenX, screenY);
        }
        return false;
    }

    public void onMenu() {

    }

    /**
     * Called in render between the camera update and the off-screen draw; here it does nothing.
     */
    public void onLayout() {

    }

    public void onIdle() {

    }

    public void onLevelEnd() {

    }

}
