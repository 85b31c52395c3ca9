package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import elbelor.img.ImgProc;

import net.sourceforge.tess4j.Tesseract;

/**
 * STAND-IN for the analysis server, whose diagnosis model no package provides. It answers the
 * plug-in's requests from the posted images themselves, with plain image measurements instead of
 * a model:
 * - /reqDiag: the darkest connected region of the ROI (a mass is dark in ultrasound) is the
 *   segmentation; its outline, area, major axis, bounding box, shape and intensity features, a
 *   weights heat map and a darkness map, and scores derived from them.
 * - /segmentResult: the custom segmentations held for a SOP instance UID, read from a JSON file
 *   {"uid": [{"x": [...], "y": [...]}, ...]}.
 * It also stands in for the OCR servers, reading each posted image with Tesseract (language data
 * in ./tessdata):
 * - /IMAGE/OCR: {image} answers {"result": "[text]"}, decimal points written as commas;
 * - /ocr/batchedSelvyocr: {imgData: [...]} answers {result: [text, ...]};
 * - /v1/common/ocr/ocr-batch: {image_list: [{index, image_data}, ...]} answers {results: [{index,
 *   results: [{ocr_index, result: {txt, x0, y0, x1, y1}}]}, ...]}.
 *
 * Usage: AnalysisServerStandIn port [customSegmentsJson]
 */
public class AnalysisServerStandIn {

    private final HttpServer server;
    private final JsonObject customSegs;
    private final Tesseract tesseract = new Tesseract();

    public AnalysisServerStandIn(int port, JsonObject customSegs) throws IOException {
        this.customSegs = customSegs == null ? new JsonObject() : customSegs;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        route("/reqDiag", AnalysisServerStandIn::diagnose);
        route("/segmentResult", this::segmentResult);
        route("/IMAGE/OCR", this::ocr);
        route("/ocr/batchedSelvyocr", this::ocrBatchV0);
        route("/v1/common/ocr/ocr-batch", this::ocrBatchV1);
        tesseract.setDatapath("tessdata");
        tesseract.setLanguage("eng");
        tesseract.setPageSegMode(7);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    interface Handler {
        JsonElement answer(JsonObject request) throws Exception;
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, handler.answer(JsonParser.parseString(body).getAsJsonObject()).toString());
            } catch (Exception e) {
                reply(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * The text Tesseract reads in a posted image, as one line.
     */
    private synchronized String read(BufferedImage bi) throws Exception {
        return tesseract.doOCR(bi).replace("\n", " ").trim();
    }

    private JsonElement ocr(JsonObject req) throws Exception {
        JsonObject res = new JsonObject();
        res.addProperty("result", "[" + read(decode(req.get("image").getAsString())).replace('.', ',') + "]");
        return res;
    }

    private JsonElement ocrBatchV0(JsonObject req) throws Exception {
        JsonArray texts = new JsonArray();
        for (JsonElement img : req.getAsJsonArray("imgData")) texts.add(read(decode(img.getAsString())));
        JsonObject res = new JsonObject();
        res.add("result", texts);
        return res;
    }

    private JsonElement ocrBatchV1(JsonObject req) throws Exception {
        JsonArray results = new JsonArray();
        for (JsonElement item : req.getAsJsonArray("image_list")) {
            JsonObject img = item.getAsJsonObject();
            BufferedImage bi = decode(img.get("image_data").getAsString());
            String text = read(bi);
            JsonArray words = new JsonArray();
            if (!text.isEmpty()) {
                JsonObject box = new JsonObject();
                box.addProperty("txt", text);
                box.addProperty("x0", 0);
                box.addProperty("y0", 0);
                box.addProperty("x1", bi.getWidth());
                box.addProperty("y1", bi.getHeight());
                JsonObject word = new JsonObject();
                word.addProperty("ocr_index", 0);
                word.add("result", box);
                words.add(word);
            }
            JsonObject one = new JsonObject();
            one.add("index", img.get("index"));
            one.add("results", words);
            results.add(one);
        }
        JsonObject res = new JsonObject();
        res.add("results", results);
        return res;
    }

    private JsonElement segmentResult(JsonObject req) {
        JsonObject res = new JsonObject();
        String sop = req.get("SOPId").getAsString();
        if (customSegs.has(sop)) res.add("custom_seg_list", customSegs.get(sop));
        else res.addProperty("custom_seg_list", false);
        return res;
    }

    static BufferedImage decode(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /**
     * Grey levels of the image, [y][x].
     */
    static int[][] grey(BufferedImage bi) {
        int[][] g = new int[bi.getHeight()][bi.getWidth()];
        for (int y = 0; y < g.length; y++) {
            for (int x = 0; x < g[0].length; x++) {
                int rgb = bi.getRGB(x, y);
                g[y][x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
            }
        }
        return g;
    }

    /**
     * Mean over a (2r+1) square around each pixel, clipped at the edges.
     */
    static int[][] boxBlur(int[][] g, int r) {
        int h = g.length, w = g[0].length;
        long[][] sum = new long[h + 1][w + 1];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) sum[y + 1][x + 1] = g[y][x] + sum[y][x + 1] + sum[y + 1][x] - sum[y][x];
        }
        int[][] out = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int y0 = Math.max(0, y - r), y1 = Math.min(h, y + r + 1), x0 = Math.max(0, x - r), x1 = Math.min(w, x + r + 1);
                out[y][x] = (int) ((sum[y1][x1] - sum[y0][x1] - sum[y1][x0] + sum[y0][x0]) / ((y1 - y0) * (x1 - x0)));
            }
        }
        return out;
    }

    static JsonElement diagnose(JsonObject req) throws IOException {
        return diagnose(decode(req.get("imgData").getAsString()));
    }

    /**
     * The answer for one ROI image.
     */
    static JsonObject diagnose(BufferedImage bi) {
        int[][] g = grey(bi);
        int h = g.length, w = g[0].length;
        int[][] smooth = boxBlur(g, 3);

        // tissue level: median of the pixels that are not frame black
        int[] hist = new int[256];
        int tissueCount = 0;
        for (int[] row : smooth) for (int v : row) if (v > 5) { hist[v]++; tissueCount++; }
        int median = 0;
        for (int acc = 0; median < 255 && acc + hist[median] < tissueCount / 2; median++) acc += hist[median];
        int dark = Math.max(6, median / 2);

        // the largest dark connected region that does not touch the ROI's border
        int[][] label = new int[h][w];
        List<int[]> best = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (label[y][x] != 0 || smooth[y][x] >= dark) continue;
                List<int[]> region = new ArrayList<>();
                boolean touches = false;
                ArrayDeque<int[]> queue = new ArrayDeque<>();
                queue.add(new int[] { x, y });
                label[y][x] = 1;
                while (!queue.isEmpty()) {
                    int[] p = queue.poll();
                    region.add(p);
                    if (p[0] == 0 || p[1] == 0 || p[0] == w - 1 || p[1] == h - 1) touches = true;
                    int[][] next = { { p[0] + 1, p[1] }, { p[0] - 1, p[1] }, { p[0], p[1] + 1 }, { p[0], p[1] - 1 } };
                    for (int[] n : next) {
                        if (n[0] >= 0 && n[1] >= 0 && n[0] < w && n[1] < h && label[n[1]][n[0]] == 0 && smooth[n[1]][n[0]] < dark) {
                            label[n[1]][n[0]] = 1;
                            queue.add(n);
                        }
                    }
                }
                if (!touches && region.size() > best.size()) best = region;
            }
        }
        boolean found = best.size() >= w * h / 500;
        boolean[][] mask = new boolean[h][w];
        if (found) for (int[] p : best) mask[p[1]][p[0]] = true;

        JsonObject rect = new JsonObject();
        JsonArray polygons = new JsonArray();
        JsonArray diseaseRect = new JsonArray();
        double disease = 0.02, malignant = 0.01, contrast = 0;
        if (found) {
            Lesion l = new Lesion(g, mask, best, median);
            polygons.add(l.toJson());
            diseaseRect.add(l.left + "," + l.top + "," + l.right + "," + l.bottom);
            contrast = Math.max(0, 1 - l.massFatRatio);
            disease = Math.min(0.99, 0.5 + 0.49 * contrast);
            malignant = Math.min(0.99, 0.02 + 3 * l.irregularity + (l.sizeRatio < 1 ? 0.3 : 0)
                    + (l.sharpness < 25 ? 0.3 : 0) + 0.05 * l.angles.size());
        }
        rect.addProperty("disease", disease);
        rect.addProperty("malignant", malignant);
        rect.addProperty("sensitivity", 0.80 + 0.15 * contrast);
        rect.addProperty("specificity", 0.95 - 0.15 * malignant);
        rect.addProperty("PPV", 0.50 + 0.45 * malignant);
        rect.addProperty("NPV", 0.99 - 0.20 * malignant);

        // weights: the region, spread outward; Grad-CAM: how much darker than tissue each place is
        int[][] weights = new int[h][w];
        int[][] cam = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                weights[y][x] = mask[y][x] ? 255 : 0;
                cam[y][x] = smooth[y][x] <= 5 ? 0 : Math.max(0, Math.min(255, 255 * (median - smooth[y][x]) / Math.max(1, median)));
            }
        }
        rect.addProperty("imgData", ImgProc.bi2str(greyImage(boxBlur(weights, Math.max(2, w / 40)))));
        rect.addProperty("gradCam", ImgProc.bi2str(greyImage(boxBlur(cam, Math.max(2, w / 40)))));
        rect.addProperty("isMultiClasses", "no");
        rect.add("polygons", polygons);
        rect.add("diseaseRect", diseaseRect);

        JsonArray rects = new JsonArray();
        rects.add(rect);
        JsonObject res = new JsonObject();
        res.add("rect", rects);
        return res;
    }

    static BufferedImage greyImage(int[][] g) {
        BufferedImage bi = new BufferedImage(g[0].length, g.length, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < g.length; y++) {
            for (int x = 0; x < g[0].length; x++) bi.getRaster().setSample(x, y, 0, g[y][x]);
        }
        return bi;
    }

    /**
     * Measurements of one segmented region, in ROI pixels.
     */
    static class Lesion {
        static final int RAYS = 64;
        final List<double[]> outline = new ArrayList<>();
        final List<Double> defects = new ArrayList<>();
        final List<Double> angles = new ArrayList<>();
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        final int area;
        double[] axisA, axisB;
        double sizeRatio, ovality, irregularity, sharpness, halo, massFatRatio, calcificity, acousticRatio;

        Lesion(int[][] g, boolean[][] mask, List<int[]> pixels, int median) {
            int h = g.length, w = g[0].length;
            area = pixels.size();
            double cx = 0, cy = 0;
            for (int[] p : pixels) {
                cx += p[0];
                cy += p[1];
                left = Math.min(left, p[0]);
                right = Math.max(right, p[0]);
                top = Math.min(top, p[1]);
                bottom = Math.max(bottom, p[1]);
            }
            cx /= area;
            cy /= area;

            // outline: the last region pixel along each ray from the centre
            for (int i = 0; i < RAYS; i++) {
                double a = 2 * Math.PI * i / RAYS, r = 0, last = 0;
                for (; r < w + h; r += 0.5) {
                    int x = (int) Math.round(cx + r * Math.cos(a)), y = (int) Math.round(cy + r * Math.sin(a));
                    if (x < 0 || y < 0 || x >= w || y >= h) break;
                    if (mask[y][x]) last = r;
                }
                outline.add(new double[] { cx + last * Math.cos(a), cy + last * Math.sin(a) });
            }

            // major axis: the two outline points farthest apart
            double maxD = -1;
            for (double[] p : outline) {
                for (double[] q : outline) {
                    double d = Math.hypot(p[0] - q[0], p[1] - q[1]);
                    if (d > maxD) { maxD = d; axisA = p; axisB = q; }
                }
            }

            // second moments give the ellipse the region is closest to
            double sxx = 0, syy = 0, sxy = 0;
            for (int[] p : pixels) {
                sxx += (p[0] - cx) * (p[0] - cx);
                syy += (p[1] - cy) * (p[1] - cy);
                sxy += (p[0] - cx) * (p[1] - cy);
            }
            sxx /= area; syy /= area; sxy /= area;
            double tr = sxx + syy, det = sxx * syy - sxy * sxy, disc = Math.sqrt(Math.max(0, tr * tr / 4 - det));
            double l1 = tr / 2 + disc, l2 = Math.max(1e-9, tr / 2 - disc);
            ovality = 1 - Math.sqrt(l2 / l1);
            sizeRatio = (right - left + 1) / (double) (bottom - top + 1);

            // irregularity: how much of the convex hull the region leaves empty
            List<double[]> hull = convexHull(outline);
            double hullArea = polygonArea(hull);
            irregularity = Math.max(0, 1 - polygonArea(outline) / Math.max(1, hullArea));
            for (int i = 0; i < RAYS; i++) {
                double depth = distanceToPolygon(outline.get(i), hull);
                if (depth > 0.04 * maxD) defects.add(depth);
                double[] p = outline.get((i + RAYS - 2) % RAYS), q = outline.get(i), s = outline.get((i + 2) % RAYS);
                double ang = Math.toDegrees(Math.abs(Math.atan2(p[1] - q[1], p[0] - q[0]) - Math.atan2(s[1] - q[1], s[0] - q[0])));
                if (ang > 180) ang = 360 - ang;
                if (ang < 120) angles.add(ang);
            }

            // intensities inside, in a ring just outside, farther out, and below the region
            double in = 0, ring = 0, far = 0, below = 0, side = 0, bright = 0;
            int nIn = 0, nRing = 0, nFar = 0, nBelow = 0, nSide = 0;
            int bh = bottom - top + 1, bw = right - left + 1;
            for (int y = Math.max(0, top - 20); y < Math.min(h, bottom + 21); y++) {
                for (int x = Math.max(0, left - 20); x < Math.min(w, right + 21); x++) {
                    if (mask[y][x]) {
                        in += g[y][x]; nIn++;
                        if (g[y][x] > 2 * median) bright++;
                        continue;
                    }
                    double dx = Math.max(0, Math.max(left - x, x - right)), dy = Math.max(0, Math.max(top - y, y - bottom));
                    double d = Math.max(dx, dy);
                    if (d <= 6) { ring += g[y][x]; nRing++; }
                    else if (d >= 10) { far += g[y][x]; nFar++; }
                }
            }
            for (int y = bottom + 1; y < Math.min(h, bottom + 1 + bh); y++) {
                for (int x = Math.max(0, left - bw); x < Math.min(w, right + 1 + bw); x++) {
                    if (x >= left && x <= right) { below += g[y][x]; nBelow++; }
                    else { side += g[y][x]; nSide++; }
                }
            }
            in /= Math.max(1, nIn);
            ring /= Math.max(1, nRing);
            far /= Math.max(1, nFar);
            massFatRatio = in / Math.max(1, far);
            sharpness = ring - in;
            halo = nFar == 0 ? -1 : (ring - far) / Math.max(1, far);
            calcificity = bright / Math.max(1, nIn);
            acousticRatio = (nBelow == 0 || nSide == 0) ? 1 : (below / nBelow) / Math.max(1, side / nSide);
        }

        JsonObject toJson() {
            StringBuilder vertex = new StringBuilder();
            for (double[] p : outline) {
                if (vertex.length() > 0) vertex.append(' ');
                vertex.append(Math.round(p[0])).append(',').append(Math.round(p[1]));
            }
            JsonObject poly = new JsonObject();
            poly.addProperty("vertex", vertex.toString());
            poly.addProperty("area", String.valueOf(area));
            poly.addProperty("majorAxis", Math.round(axisA[0]) + "," + Math.round(axisA[1]) + " " + Math.round(axisB[0]) + "," + Math.round(axisB[1]));
            poly.addProperty("sharpnessBR", sharpness);
            poly.addProperty("sizeRatioBR", sizeRatio);
            poly.addProperty("ovalityBR", ovality);
            poly.addProperty("irregularityBR", irregularity);
            poly.addProperty("haloIntensityBR", halo);
            JsonArray jd = new JsonArray();
            defects.forEach(jd::add);
            poly.add("convexDefectsBR", jd);
            JsonArray ja = new JsonArray();
            angles.forEach(ja::add);
            poly.add("marginAnglesBR", ja);
            poly.addProperty("massFatIntensityRatioBR", massFatRatio);
            poly.addProperty("calcificityBR", calcificity);
            poly.addProperty("acousticRatioBR", acousticRatio);
            return poly;
        }

        static double polygonArea(List<double[]> poly) {
            double s = 0;
            for (int i = 0; i < poly.size(); i++) {
                double[] p = poly.get(i), q = poly.get((i + 1) % poly.size());
                s += p[0] * q[1] - q[0] * p[1];
            }
            return Math.abs(s) / 2;
        }

        static List<double[]> convexHull(List<double[]> pts) {
            List<double[]> sorted = new ArrayList<>(pts);
            sorted.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
            List<double[]> hull = new ArrayList<>();
            for (int pass = 0; pass < 2; pass++) {
                int start = hull.size();
                for (double[] p : sorted) {
                    while (hull.size() >= start + 2 && cross(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
                        hull.remove(hull.size() - 1);
                    }
                    hull.add(p);
                }
                hull.remove(hull.size() - 1);
                java.util.Collections.reverse(sorted);
            }
            return hull;
        }

        static double cross(double[] o, double[] a, double[] b) {
            return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
        }

        static double distanceToPolygon(double[] p, List<double[]> poly) {
            double best = Double.MAX_VALUE;
            for (int i = 0; i < poly.size(); i++) {
                double[] a = poly.get(i), b = poly.get((i + 1) % poly.size());
                double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
                double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len));
                best = Math.min(best, Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy));
            }
            return best;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: AnalysisServerStandIn port [customSegmentsJson]");
            System.exit(2);
        }
        JsonObject segs = args.length > 1
                ? JsonParser.parseString(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)).getAsJsonObject()
                : null;
        AnalysisServerStandIn svr = new AnalysisServerStandIn(Integer.parseInt(args[0]), segs);
        svr.start();
        System.out.printf("Analysis server stand-in on http://localhost:%d (/reqDiag, /segmentResult)%n", svr.getPort());
    }
}
