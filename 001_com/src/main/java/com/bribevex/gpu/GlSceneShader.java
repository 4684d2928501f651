package com.bribevex.gpu;

import com.bribevex.Configuration;
import com.jogamp.opengl.GL2;

/**
 * The scene-triangle program of the shader path: vertex colour, or the atlas texel (texcoord = a, b, atlas slot, d;
 * texture position a/d, b/d, repeating) lit by the vertex colour, then the HD tone map: gamma and saturation from
 * Configuration.hdGamma/hdSaturation (a value of 0 or less, never set, counts as 1). Without a program (init failed)
 * the presenter uses the fixed-function path.
 */
final class GlSceneShader {
    private static final String VERTEX = "#version 120\n"
            + "varying vec4 colour; varying vec4 tex;\n"
            + "void main() { gl_Position = ftransform(); colour = gl_Color; tex = gl_MultiTexCoord0; }\n";
    private static final String FRAGMENT = "#version 120\n"
            + "uniform sampler2D atlas; uniform float gamma; uniform float saturation;\n"
            + "varying vec4 colour; varying vec4 tex;\n"
            + "void main() {\n"
            + "  vec4 c = colour;\n"
            + "  if (tex.z >= 0.0) {\n"
            + "    vec2 cell = vec2(mod(tex.z, 16.0), floor(tex.z / 16.0));\n"
            + "    vec4 t = texture2D(atlas, (cell + fract(tex.xy / tex.w)) / 16.0);\n"
            + "    if (t.a < 0.5) discard;\n"
            + "    c = vec4(t.rgb * c.rgb, c.a);\n"
            + "  }\n"
            + "  vec3 rgb = pow(max(c.rgb, vec3(0.0)), vec3(1.0 / gamma));\n"
            + "  float luma = dot(rgb, vec3(0.299, 0.587, 0.114));\n"
            + "  gl_FragColor = vec4(mix(vec3(luma), rgb, saturation), c.a);\n"
            + "}\n";

    private int program;
    private int gammaLocation, saturationLocation;

    void init(GL2 gl) {
        dispose(gl);
        try {
            program = program(gl, VERTEX, FRAGMENT);
            gammaLocation = gl.glGetUniformLocation(program, "gamma");
            saturationLocation = gl.glGetUniformLocation(program, "saturation");
            gl.glUseProgram(program);
            gl.glUniform1i(gl.glGetUniformLocation(program, "atlas"), 0);
            applyConfig(gl);
            gl.glUseProgram(0);
        } catch (RuntimeException error) {
            program = 0;
            System.err.println("[gpu] Scene shader unavailable, fixed-function scene: " + error.getMessage());
        }
    }

    boolean isReady() {
        return program != 0;
    }

    void applyConfig(GL2 gl) {
        if (program == 0) return;
        int[] previous = new int[1];
        gl.glGetIntegerv(GL2.GL_CURRENT_PROGRAM, previous, 0);
        gl.glUseProgram(program);
        gl.glUniform1f(gammaLocation, tuning(Configuration.hdGamma));
        gl.glUniform1f(saturationLocation, tuning(Configuration.hdSaturation));
        gl.glUseProgram(previous[0]);
    }

    static float tuning(float value) {
        return value > 0 ? value : 1f;
    }

    void use(GL2 gl) {
        gl.glUseProgram(program);
    }

    void unuse(GL2 gl) {
        gl.glUseProgram(0);
    }

    void dispose(GL2 gl) {
        if (program != 0) gl.glDeleteProgram(program);
        program = 0;
    }

    /** Compiles and links a GLSL program; a failure throws with the driver's log. */
    static int program(GL2 gl, String vertex, String fragment) {
        int vs = shader(gl, GL2.GL_VERTEX_SHADER, vertex);
        int fs;
        try {
            fs = shader(gl, GL2.GL_FRAGMENT_SHADER, fragment);
        } catch (RuntimeException error) {
            gl.glDeleteShader(vs);
            throw error;
        }
        int program = gl.glCreateProgram();
        gl.glAttachShader(program, vs);
        gl.glAttachShader(program, fs);
        gl.glLinkProgram(program);
        gl.glDeleteShader(vs);
        gl.glDeleteShader(fs);
        int[] status = new int[1];
        gl.glGetProgramiv(program, GL2.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = log(gl, program, false);
            gl.glDeleteProgram(program);
            throw new IllegalStateException("link: " + log);
        }
        return program;
    }

    private static int shader(GL2 gl, int type, String source) {
        int shader = gl.glCreateShader(type);
        gl.glShaderSource(shader, 1, new String[]{source}, null, 0);
        gl.glCompileShader(shader);
        int[] status = new int[1];
        gl.glGetShaderiv(shader, GL2.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = log(gl, shader, true);
            gl.glDeleteShader(shader);
            throw new IllegalStateException("compile: " + log);
        }
        return shader;
    }

    private static String log(GL2 gl, int object, boolean shader) {
        byte[] text = new byte[2048];
        int[] length = new int[1];
        if (shader) gl.glGetShaderInfoLog(object, text.length, length, 0, text, 0);
        else gl.glGetProgramInfoLog(object, text.length, length, 0, text, 0);
        return new String(text, 0, length[0]).trim();
    }
}
