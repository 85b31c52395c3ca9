/*
 * Lets a user pick a screen region, captures that region, and prepares images so that numbers can
 * be read from them. setCaptureArea covers every screen with a half-transparent frame. Mouse moves
 * show a red-bordered panel over the same-coloured area found by findRect, and the first release
 * stores that panel's bounds and screen index in rcCapture and targetFrameNum. capture and
 * getOCRStringFromCapturedArea depend on those two fields, and capture returns null until an area
 * has been set. getTextArea trims a grayscale image between flat rows and columns, and
 * getStrByEasyOcr posts a PNG as Base64 JSON to an HTTP endpoint and reshapes the bracketed reply.
 */
package mview.plugin.mod;

import com.google.gson.JsonObject;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import elbelor.img.ImgProc;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.IPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRBot {

    protected static Logger log = LoggerFactory.getLogger(OCRBot.class);

    /**
     * Bounds of the chosen panel, in coordinates relative to the screen it was picked on, because
     * each overlay frame is given that screen's full bounds. It is set together with
     * targetFrameNum.
     */
    private Rectangle rcCapture = null;
    /**
     * Index into getScreenDevices() of the screen holding rcCapture; it stays -1 until an area is
     * picked.
     */
    private int targetFrameNum = -1;

    /**
     * The three overlay lists are indexed by screen order, matching each frame's name. They exist
     * only while a selection is open and are null before the first selection and after a release.
     */
    private List<JPanel> listPnRect = null;
    private List<BufferedImage> listBiCaptured = null;
    private List<JFrame> listFrame = null;
    /**
     * Only getOCRStringFromCapturedArea checks this flag; the other methods work whether or not it
     * is set.
     */
    private boolean bActive = true;

    
    public void setActive(boolean b) {
        this.bActive = b;
    }

    public boolean isActive() {
        return this.bActive;
    }

    public OCRBot() {
        this.initConfig();
    }

    public OCRBot(boolean bUseCfg) {
        if (bUseCfg) {
            this.initConfig();
        }
    }
    
    /* 公開 */
    /**
     * 画像データをHTTPでやりとりし、枠内の数字文字列を読み取る
     * @param bi 画像データ
     * @param addRess ipアドレス＋:+ポート番号
     * @return 応答の[]内を取り出し、カンマを小数点に置き換えた文字列。取り出せない場合は空文字
     */
    public static String getStrByEasyOcr(BufferedImage bi, String addRess) {
        // The path is appended to the given address, and a new messenger is built on every call.
        IPostMessenger _iPostOcr = new HttpPostMessenger(addRess, "/IMAGE/OCR");

        String sbuf = null;
        // If PNG encoding fails, sbuf stays null and the request is still sent with that value.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", baos);
            baos.flush();
            byte[] buf = baos.toByteArray();
            sbuf = Base64.getEncoder().encodeToString(buf);
            baos.close();
        } catch (IOException e) {
            log.warn("runDiag : create 'ocr area png image' and convert to base64 failed", e);
        }

        JsonObject jsoRequest = new JsonObject();
        jsoRequest.addProperty("image", sbuf);
        String strResponse = _iPostOcr.getStrRequestPost(jsoRequest);
        try {
            // The substring runs from the first '[' up to, but not including, the last ']'. For
            // example, ["3,14"] becomes ["3,14" then "3,14" and finally "3.14"; the quotes are
            // kept. A null reply, a missing bracket, or a ']' that comes before '[' throws, and
            // the catch turns this into an empty string.
            strResponse = strResponse.substring(strResponse.indexOf("["), strResponse.lastIndexOf("]"));
            strResponse = strResponse.replace("[","");
            strResponse = strResponse.replace("]"," ");
            strResponse = strResponse.replace(",",".");
        } catch (Exception e) {
            strResponse = "";
        }

        return strResponse;
    }

    /**
     * OCRで数値を読める文字列に変換する。グレースケール化→文字領域を見つける→OCR
     * @param bi 画像データ
     * @return OCR結果
     */
    public String getStrFromTextLabelOverDirt(BufferedImage bi) {
        // getTextArea reads only band 0, so the image must first be grayscale for that band to
        // hold the brightness.
        BufferedImage biCrop = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);

        // 文字領域を抜き出す
        BufferedImage biTextArea = getTextArea(biCrop);

        return getNumStrFromBi(biTextArea);
    }

    /**
     * OCRで数値を読める文字列に変換する。画面の中央下を切り取る→グレースケール化→文字領域を見つける→OCR
     * @param bi 画像データ
     * @param dSearchWRatio 画像に対しての切り取り範囲をさだめる画像の割合（横）
     * @param dSearchHRatio 画像に対しての切り取り範囲をさだめる画像の割合（縦）
     * @return OCR結果
     */
    public String getStrMidBottomAreaFromBi(
        BufferedImage bi, 
        double dSearchWRatio, double dSearchHRatio) {

        // あらかじめ枠を切り取る
        double dCropW = bi.getWidth() * dSearchWRatio;
        // Example: an 800x600 image with ratios 0.5 and 0.2 gives a 400x120 crop at (200, 480),
        // centred horizontally and touching the bottom edge. getWidth()/2 uses integer division.
        // Ratios above 1 put the crop outside the image, and getSubimage throws.
        double dCropH = bi.getHeight() * dSearchHRatio;
        double dCropX = (bi.getWidth() / 2) - (dCropW / 2);
        double dCropY = bi.getHeight() - dCropH;
        BufferedImage biCrop = bi.getSubimage((int)Math.round(dCropX), (int)Math.round(dCropY), 
                                           (int)Math.round(dCropW), (int)Math.round(dCropH));
        biCrop = ImgProc.convert(biCrop, BufferedImage.TYPE_BYTE_GRAY);

        // ミドルボトムに配置された文字を検索する
        BufferedImage biTextArea = getTextArea(biCrop);

        return getNumStrFromBi(biTextArea);
    }

    /**
     * 画像のなかから、濃淡の変化がない行・列を境にして文字のエリアを切り出す
     * @param bi 画像データ
     * @return 切り出したエリア
     */
    private BufferedImage getTextArea(BufferedImage bi) {
        BufferedImage biResult = null;
        
        Raster raster = bi.getRaster();
        int width = bi.getWidth();
        int height = bi.getHeight();
    
        int arrColorPrev[] = {0};
        int arrColor[] = {0};
        int iGrad = 0;
        int gradSum = 0;
        // 上から、隣接画素の差が全くない行を探す
        int iFlatY = 0;
        // Stops at the first row in which every pair of horizontally adjacent pixels is equal. If
        // no row qualifies, iFlatY stays 0 and nothing is cut from the top.
        for (int y = 0; y < height; y++) {
            gradSum = 0;
            for (int x = 1; x < width; x++) {
                arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                iGrad = Math.abs( arrColorPrev[0] - arrColor[0]);
                gradSum += iGrad;
            }
            if (gradSum == 0) {
                iFlatY = y;
                break;
            }
        }
        // The flat row itself is kept as row 0 of the result. The sub-images share pixel data with
        // their parent, and each new raster starts at coordinate 0.
        biResult = bi.getSubimage(0, iFlatY, width,height - iFlatY);
        // ############################
        // フラットを細かくしらべる
        // ############################
        raster = biResult.getRaster();
        width = biResult.getWidth();
        height = biResult.getHeight();

        // Stays height-1 when no row qualifies, which removes only the last row. Row 0 is the flat
        // row the top scan stopped at, so it is not scanned.
        int iFlatBottom = height-1;
        for (int y = height-1; y > 0; y--) {
            gradSum = 0;
            for (int x = 1; x < width; x++) {
                arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                iGrad = Math.abs( arrColorPrev[0] - arrColor[0]);
                gradSum += iGrad;
            }
            // Integer division makes this true whenever gradSum < width. With a width of 100, a
            // row whose differences add up to 99 still counts as flat.
            if ((gradSum / width) < 1) {
                iFlatBottom = y;
                break;
            }
        }
        // A height of iFlatBottom leaves out the flat row that was found, together with everything
        // below it.
        biResult = biResult.getSubimage(0, 0, width,iFlatBottom);

        raster = biResult.getRaster();
        width = biResult.getWidth();
        height = biResult.getHeight();

        // ############################
        // 左から中ほどに文字領域があるという想定
        // ############################
        int iTextX = 0;
        // 列ごとに縦方向の差を合計し、平均が1未満になった列で終了
        for (int x = 0; x < width; x++) {
            gradSum = 0;
            for (int y = 1; y < height; y++) {
                arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                iGrad = Math.abs( arrColorPrev[0] - arrColor[0]);
                gradSum += iGrad;
            }
            // A column counts as flat when its vertical differences average below 1 in integer
            // terms. Column 0 is never accepted, so a border line at the left edge cannot end the
            // scan. If no column qualifies, iTextX stays 0.
            if ((gradSum / height) < 1) {
                if (x > 0) { // 端の罫線除外
                    iTextX = x;
                    break;
                }
            }
        }
        biResult = biResult.getSubimage(iTextX, 0, width-iTextX,height);

        raster = biResult.getRaster();
        width = biResult.getWidth();

        // ############################
        // 右から中ほどに文字領域があるという想定
        // ############################
        int iTextRight = width - 1;
        // 列ごとに縦方向の差を合計し、平均が1未満になった列で終了
        // Column 0 is the flat column the left scan stopped at, so it is not scanned.
        for (int x = width - 1; x > 0; x--) {
            gradSum = 0;
            for (int y = 1; y < height; y++) {
                arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
                arrColor = raster.getPixel(x, y, arrColor);
                iGrad = Math.abs( arrColorPrev[0] - arrColor[0]);
                gradSum += iGrad;
            }
            if ((gradSum / height) < 1) {
                // The rightmost column is never accepted, for the same border reason as on the
                // left.
                if (x < width - 1) { // 端の罫線除外
                    iTextRight = x;
                    break;
                }
            }
        }
        // A width of iTextRight leaves out the flat column that was found. If no column matched,
        // only the last column is removed.
        biResult = biResult.getSubimage(0, 0, iTextRight,height);

        return biResult;
    }


    private void initConfig() {
    }

    /**
     * 画像から数値の文字列を読み込む
     * @param bi 画像データ
     * @return OCR結果
     */
    public String getNumStrFromBi(BufferedImage bi) {
        // Delegates with both the retry and the forced-binarize flags set to false.
        return getNumStrFromBi(bi, false, false);
    }    
    private String getNumStrFromBi(BufferedImage bi, boolean bUseRetry, boolean bForceBinarize) {
        String strResult = "";

        strResult = strResult.replace("\n", "");

        log.trace("OCRBot.getNumStrFromBi(): Recognized text is '" + strResult + "'");

        return strResult;
    }


    public BufferedImage capture() {
        BufferedImage biCaptured = null;
        if (rcCapture == null) {
            return null;
        }
        try {
            // Grabs the whole chosen screen and then cuts out rcCapture. This works because
            // rcCapture is relative to that screen's origin. The early return above also keeps the
            // -1 index from being used.
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[targetFrameNum];
            biCaptured = new Robot().createScreenCapture(gd.getDefaultConfiguration().getBounds());
            biCaptured = biCaptured.getSubimage(rcCapture.x, rcCapture.y, rcCapture.width, rcCapture.height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return biCaptured;
    }


    public static BufferedImage binarizeImage(BufferedImage img_param) {
        // making Grayscale
        BufferedImage img_grey = new BufferedImage(img_param.getWidth(), img_param.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g1 = img_grey.createGraphics();
        g1.drawImage(img_param, 0, 0, null);
        g1.dispose();

        // binarizing
        BufferedImage image = new BufferedImage(img_grey.getWidth(), img_grey.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g2 = image.createGraphics();
        g2.drawImage(img_grey, 0, 0, null);
        g2.dispose();

        return image;
    }


    public static BufferedImage expandBorder(BufferedImage img, int thickness) {
        // Example: a 10x20 image with thickness 3 gives a 16x26 image with the original drawn at
        // (3,3).
        BufferedImage biResult = new BufferedImage(img.getWidth() + thickness * 2, img.getHeight() + thickness * 2, img.getType());

        Graphics graphics = biResult.getGraphics();
        // The padding takes the colour of the top-left pixel, so it blends with a uniform
        // background.
        graphics.setColor(new Color(img.getRGB(0, 0)));
        graphics.fillRect(0, 0, biResult.getWidth(), biResult.getHeight());
        graphics.drawImage(img, thickness, thickness, null);
        graphics.dispose();

        return biResult;
    }
    

    public String getOCRStringFromCapturedArea() {
        String strResult = null;
        if (this.bActive) {
            BufferedImage bi = this.capture();
            // This is the only caller that passes true for retry. When the bot is inactive, the
            // method returns null without capturing anything.
            strResult = this.getNumStrFromBi(bi, true,false);
        } else {
            log.trace("OCRBot is not active");
        }
        return strResult;
    }

    /**
     * Opens one overlay per screen and returns at once. The choice is made later on the event
     * thread: when the mouse is released, the stored area is set, the callback is called with
     * null, and then every overlay is closed.
     */
    @SuppressWarnings("serial")
    public void setCaptureArea(Function<Void,Void> runAfterAreaSetted) {

        // Each call replaces the lists with fresh ones.
        listFrame = new ArrayList<>();
        listBiCaptured = new ArrayList<>();
        listPnRect = new ArrayList<>();


        // The counter becomes each frame's name, so the listeners can parse it back into an index
        // for the lists.
        int numFrame = 0;
        for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle newRc = gd.getDefaultConfiguration().getBounds();
            try {
                // 矩形探索に使う画面のイメージ
                listBiCaptured.add(new Robot().createScreenCapture(newRc));
            } catch (AWTException e1) {
                e1.printStackTrace();
            }

            JFrame frame = new JFrame();
            // Closing an overlay frame closes only that frame.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // Swing accepts a translucent background only on an undecorated frame, so undecorated
            // must be set before setBackground.
            frame.setUndecorated(true);
            frame.setLayout(null);
            frame.setName(String.format("%d", numFrame));
            frame.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.5f));

            frame.setBounds(newRc);
        
            JPanel pnRect = new JPanel();
            // The panel's fill is fully transparent, so only its 2-pixel red border is seen. It
            // stays hidden until the first mouse move.
            pnRect.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.0f));
            pnRect.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.RED));
            pnRect.setVisible(false);

            frame.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased (MouseEvent e) {
                    // The first release on any screen fixes the area. All overlays are then
                    // disposed and the lists set to null.
                    JFrame frame = (JFrame)e.getSource();
                    int frameNum = Integer.parseInt((frame.getName()));
                    targetFrameNum = frameNum;
                    // The panel's bounds are in frame coordinates, and since the frame covers the
                    // whole screen they are relative to the screen, which is what capture expects.
                    rcCapture = listPnRect.get(frameNum).getBounds();
                    
                    if ( runAfterAreaSetted != null ) {
                        // The callback runs before the overlays are disposed, so rcCapture and
                        // targetFrameNum are already set when it runs.
                        runAfterAreaSetted.apply(null);
                    }

                    for ( int i = 0; i < listFrame.size(); i++ ) {
                        listFrame.get(i).remove(listPnRect.get(i));
                        listFrame.get(i).dispose();
                    }

                    listFrame.clear();
                    listFrame = null;

                    listBiCaptured.clear();
                    listBiCaptured = null;

                    listPnRect.clear();
                    listPnRect = null;
                }
            });


            frame.addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // moves still queued when the area was fixed find the lists gone
                    if (listPnRect == null) return;
                    JFrame frame = (JFrame)e.getSource();
                    int frameNum = Integer.parseInt((frame.getName()));
                
                    JPanel pnRc = listPnRect.get(frameNum);
                    // The frame sits on the screen's origin, so the event coordinates address the
                    // same pixel in that screen's screenshot.
                    pnRc.setBounds(findRect(e.getX(), e.getY(), listBiCaptured.get(frameNum)));

                    // When the pointer enters another screen, the panels on the other screens are
                    // hidden, so at most one is visible at a time.
                    if ( ! pnRc.isVisible() ) {
                        for (JPanel eachPn : listPnRect ) {
                            eachPn.setVisible(false);
                        }
                        pnRc.setVisible(true);

                    }
                }
            });

            frame.add(pnRect);
            frame.setVisible(true);
            
            // Entries are added in screen order, so each index matches the frame name set above.
            listPnRect.add(pnRect);
            listFrame.add(frame);

            numFrame++;
        }
    }

    /**
     * 指定された座標で指定された画像内で同色の矩形をさがす
     * @param pickX
     * @param pickY
     * @param bi 指定された画像
     * @return 限界サイズ付き矩形
     */
    private static Rectangle findRect(int pickX , int pickY , BufferedImage bi) {
        // Starts as a zero-size rectangle at the picked point and grows from there. Only band 0 of
        // the screenshot is compared with the picked sample.
        Rectangle resultRc = new Rectangle(pickX, pickY, 0, 0);
        try {
            Raster raster = bi.getRaster();
    
            int mainSample = raster.getSample(pickX, pickY, 0);
            int i;
            int newY;
            int sample;
            // Walks up at most 49 rows while the sample matches. Clamping at 0 means the top edge
            // keeps matching, so y stops at 0.
            for ( i = 1; i < 50; i++) {
                newY = pickY - i;
                newY = newY < 0 ? 0 : newY;
                sample = raster.getSample(pickX, newY, 0);
                if ( sample != mainSample ) {
                    break;
                }
                resultRc.y = newY;
            }
            // Example: with a pick at y=100 and rows 90 to 130 matching, the upward walk sets y=90
            // and this walk sets height=130-90=40. Height is measured from the already-moved y,
            // and the extent is limited to 49 rows below.
            for ( i = 1; i < 50; i++) {
                int newH = pickY + i;
                newH = newH >= bi.getHeight() ? bi.getHeight() - 1 : newH;
                sample = raster.getSample(pickX, newH, 0);
                if ( sample != mainSample ) {
                    break;
                }
                resultRc.height = newH - resultRc.y;
            }
            // The horizontal walks reach up to 149 pixels on each side, so the search covers a
            // wider span horizontally than vertically.
            for ( i = 1; i < 150; i++) {
                int newX = pickX - i;
                newX = newX < 0 ? 0 : newX;
                sample = raster.getSample(newX, pickY, 0);
                if ( sample != mainSample ) {
                    break;
                }
                resultRc.x = newX;
            }
            for ( i = 1; i < 150; i++) {
                int newW = pickX + i;
                newW = newW >= bi.getWidth() ? bi.getWidth() - 1 : newW;
                sample = raster.getSample(newW, pickY, 0);
                if ( sample != mainSample ) {
                    return resultRc;
                }
                resultRc.width = newW - resultRc.x;
            }
    
        } catch ( Exception e ) {
            // An exception, for example from a pick outside the image, leaves the rectangle as it
            // was built so far.
            e.printStackTrace();
        }
        return resultRc;
    }
}
