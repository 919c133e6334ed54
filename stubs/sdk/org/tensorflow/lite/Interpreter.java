// STAND-IN for the TensorFlow Lite interpreter (org.tensorflow:tensorflow-lite) running the MoveNet
// Thunder v4 model, which can't be had here (no model file, no Linux natives). It is NOT a pose
// model: it implements only what video/PoseDetectionManager calls (Interpreter(ByteBuffer, Options),
// Options.setNumThreads, run, close) and fills MoveNet's output [1][1][17][(y, x, score)] from the
// input image in a plain way: the box of pixels that differ from the image's corner colour (the
// person against the background) gets the 17 COCO keypoints at fixed body proportions; an image
// with no such pixels gets score 0 for every keypoint.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {

    public static class Options {
        private int numThreads = -1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    // Keypoint positions (y, x) inside the person's box, in COCO order.
    private static final float[][] BODY = {
            {0.06f, 0.50f}, {0.04f, 0.46f}, {0.04f, 0.54f}, {0.06f, 0.42f}, {0.06f, 0.58f},
            {0.20f, 0.30f}, {0.20f, 0.70f}, {0.36f, 0.22f}, {0.36f, 0.78f},
            {0.50f, 0.18f}, {0.50f, 0.82f}, {0.52f, 0.38f}, {0.52f, 0.62f},
            {0.74f, 0.38f}, {0.74f, 0.62f}, {0.96f, 0.38f}, {0.96f, 0.62f}
    };

    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) throw new IllegalArgumentException("model is null");
    }

    /** input: ByteBuffer of size*size*3 RGB bytes; output: float[1][1][17][3]. */
    public void run(Object input, Object output) {
        if (closed) throw new IllegalStateException("Interpreter has already been closed.");
        ByteBuffer in = (ByteBuffer) input;
        float[][] keypoints = ((float[][][][]) output)[0][0];
        int size = (int) Math.round(Math.sqrt(in.capacity() / 3.0));
        int bgR = in.get(0) & 0xFF, bgG = in.get(1) & 0xFF, bgB = in.get(2) & 0xFF;
        int minX = size, minY = size, maxX = -1, maxY = -1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = (y * size + x) * 3;
                int d = Math.abs((in.get(i) & 0xFF) - bgR) + Math.abs((in.get(i + 1) & 0xFF) - bgG)
                        + Math.abs((in.get(i + 2) & 0xFF) - bgB);
                if (d > 60) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        boolean found = maxX >= minX && maxY >= minY;
        for (int k = 0; k < keypoints.length && k < BODY.length; k++) {
            if (found) {
                keypoints[k][0] = (minY + BODY[k][0] * (maxY - minY)) / (float) size;
                keypoints[k][1] = (minX + BODY[k][1] * (maxX - minX)) / (float) size;
                keypoints[k][2] = 0.9f;
            } else {
                keypoints[k][0] = 0f;
                keypoints[k][1] = 0f;
                keypoints[k][2] = 0f;
            }
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
