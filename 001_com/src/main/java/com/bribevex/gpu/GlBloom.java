package com.bribevex.gpu;

import com.jogamp.opengl.GL2;

/**
 * Post pass of the HD scene when Configuration.hdBloom: the frame is drawn into an offscreen framebuffer at twice the
 * surface size (once the surface fits 1280x1024; larger surfaces at 1x), then drawn back down with a glow: the part
 * of a blurred copy (a coarse mipmap level) above a brightness threshold is added.
 */
final class GlBloom {
    static final float THRESHOLD = 0.6f, STRENGTH = 0.8f;
    private static final String VERTEX = "#version 120\n"
            + "void main() { gl_Position = ftransform(); gl_TexCoord[0] = gl_MultiTexCoord0; }\n";
    private static final String FRAGMENT = "#version 120\n"
            + "uniform sampler2D scene; uniform float threshold; uniform float strength;\n"
            + "void main() {\n"
            + "  vec3 base = texture2D(scene, gl_TexCoord[0].st).rgb;\n"
            + "  vec3 glow = texture2D(scene, gl_TexCoord[0].st, 3.0).rgb;\n"
            + "  gl_FragColor = vec4(base + strength * max(glow - vec3(threshold), vec3(0.0)), 1.0);\n"
            + "}\n";

    private int framebuffer, colour, program;
    private int width, height, ss = 1;
    private boolean failed;

    /** Makes the framebuffer fit the surface; false when it cannot be had (the frame then goes straight out). */
    boolean ensure(GL2 gl, int w, int h) {
        if (failed || w <= 0 || h <= 0) return false;
        if (framebuffer != 0 && w == width && h == height) return true;
        dispose(gl);
        try {
            if (program == 0) program = GlSceneShader.program(gl, VERTEX, FRAGMENT);
        } catch (RuntimeException error) {
            failed = true;
            System.err.println("[gpu] Bloom unavailable: " + error.getMessage());
            return false;
        }
        width = w;
        height = h;
        ss = w <= 1280 && h <= 1024 ? 2 : 1;
        int[] names = new int[1];
        gl.glGenTextures(1, names, 0);
        colour = names[0];
        gl.glBindTexture(GL2.GL_TEXTURE_2D, colour);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR_MIPMAP_LINEAR);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
        gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, w * ss, h * ss, 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, null);
        gl.glGenFramebuffers(1, names, 0);
        framebuffer = names[0];
        int previous = bound(gl);
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
        gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_TEXTURE_2D, colour, 0);
        boolean complete = gl.glCheckFramebufferStatus(GL2.GL_FRAMEBUFFER) == GL2.GL_FRAMEBUFFER_COMPLETE;
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, previous);
        if (!complete) {
            dispose(gl);
            failed = true;
            System.err.println("[gpu] Bloom framebuffer incomplete; frames go straight to the surface.");
        }
        return complete;
    }

    /** Redirects drawing into the framebuffer at ss times the size; returns the framebuffer bound before. */
    int begin(GL2 gl) {
        int previous = bound(gl);
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, framebuffer);
        gl.glViewport(0, 0, width * ss, height * ss);
        return previous;
    }

    int getSsFactor() {
        return ss;
    }

    /** Draws the framebuffer's frame, with its glow, into the previous framebuffer over the whole surface. */
    void finish(GL2 gl, int previous) {
        gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, previous);
        gl.glViewport(0, 0, width, height);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, colour);
        gl.glGenerateMipmap(GL2.GL_TEXTURE_2D);
        gl.glUseProgram(program);
        gl.glUniform1i(gl.glGetUniformLocation(program, "scene"), 0);
        gl.glUniform1f(gl.glGetUniformLocation(program, "threshold"), THRESHOLD);
        gl.glUniform1f(gl.glGetUniformLocation(program, "strength"), STRENGTH);
        gl.glColor3f(1f, 1f, 1f);
        // The projection is y-down; the texture's first row is the bottom of the frame.
        gl.glBegin(GL2.GL_QUADS);
        gl.glTexCoord2f(0f, 1f); gl.glVertex2f(0f, 0f);
        gl.glTexCoord2f(1f, 1f); gl.glVertex2f(width, 0f);
        gl.glTexCoord2f(1f, 0f); gl.glVertex2f(width, height);
        gl.glTexCoord2f(0f, 0f); gl.glVertex2f(0f, height);
        gl.glEnd();
        gl.glUseProgram(0);
    }

    void dispose(GL2 gl) {
        if (framebuffer != 0) gl.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        if (colour != 0) gl.glDeleteTextures(1, new int[]{colour}, 0);
        framebuffer = colour = 0;
    }

    private static int bound(GL2 gl) {
        int[] value = new int[1];
        gl.glGetIntegerv(GL2.GL_FRAMEBUFFER_BINDING, value, 0);
        return value[0];
    }
}
