import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵动画类
 * 功能：1. 管理精灵图集的渲染
 *       2. 控制动画帧序列的播放
 */
public class Animation {
    // 精灵图素材相关数据
    short[] moduleInfo;      // 精灵模块信息（包含各模块的坐标和尺寸）
    short[][] frameParts;    // 帧部件索引（每帧包含的模块及其绘制位置）
    short[][] sequences;     // 动画序列（定义动作包含的帧顺序）

    // 状态控制变量
    int sequenceIndex;       // 当前播放的动画序列索引
    int frameIndex;          // 当前播放的帧索引
    Image image;             // 精灵图Image对象
    boolean finished;        // 动画是否播放完成

    /**
     * 精灵图集构造函数
     * @param image 精灵图Image对象
     * @param moduleInfo 模块信息数组
     * @param frameParts 帧部件索引数组
     * @param sequences 动画序列数组
     */
    public Animation(Image image, short[] moduleInfo, short[][] frameParts, short[][] sequences) {
        this.setData(image, moduleInfo, frameParts, sequences);
    }

    /**
     * 设置精灵图集数据
     * @param image 精灵图Image对象
     * @param moduleInfo 模块信息数组
     * @param frameParts 帧部件索引数组
     * @param sequences 动画序列数组
     */
    public void setData(Image image, short[] moduleInfo, short[][] frameParts, short[][] sequences) {
        this.image = image;
        this.moduleInfo = moduleInfo;
        this.frameParts = frameParts;
        this.sequences = sequences;
        this.finished = false;
        // 处理无序列数据的情况
        if (this.sequences == null || this.sequences.length == 0) {
            // A null or empty list becomes one sequence showing frame 0, so setSequence(0) always
            // succeeds; frameParts then needs a frame 0.
            this.sequences = new short[][]{new short[]{0}};
        }
        this.setSequence(0); // 默认设置第一个序列
    }

    /**
     * 绘制当前帧画面
     * @param graphics Graphics对象
     * @param x 绘制起始X坐标
     * @param y 绘制起始Y坐标
     */
    void drawCurrent(Graphics graphics, int x, int y) {
        // 边界检查，确保序列有效
        if (this.sequenceIndex < 0 || this.sequenceIndex >= this.sequences.length ||
                this.sequences[this.sequenceIndex].length == 0) {
            // An empty sequence draws nothing.
            return;
        }
        // 初始化帧索引
        if (this.frameIndex == -1) {
            // -1 means no frame has been shown since setSequence, so the first draw shows frame 0.
            this.frameIndex = 0;
        }
        // 绘制当前帧
        this.drawFrame(graphics, x, y, this.sequences[this.sequenceIndex][this.frameIndex]);
    }

    /**
     * 绘制指定帧
     * @param graphics Graphics对象
     * @param x 绘制起始X坐标
     * @param y 绘制起始Y坐标
     * @param frame 要绘制的帧索引
     */
    void drawFrame(Graphics graphics, int x, int y, int frame) {
        // An out-of-range index skips the rest of the frame. The logged value may already be the
        // scaled offset rather than the module id.
        int moduleOffset = 0;  // 模块ID
        try {
            // 遍历当前帧的所有模块
            int partCount = this.frameParts[frame].length >> 2; // 每组4个数据（模块ID+翻转标志+X偏移+Y偏移）
            // Values left over beyond whole groups of four are ignored, so 10 values make 2 parts.
            // The clip is reset to a fixed 240x320 after each part.
            for (int part = 0; part < partCount; part++) {
                int index = part << 2;  // 计算当前模块数据的偏移量
                moduleOffset = this.frameParts[frame][index++];  // 模块ID

                // 处理负模块ID
                moduleOffset = moduleOffset < 0 ? moduleOffset & 255 : moduleOffset;
                // Negative stored ids are read as value & 255, so -56 means module 200, whose data
                // starts at moduleInfo[800].
                moduleOffset <<= 2;  // 转换为模块信息数组中的偏移（每个模块有4个数据）

                // 读取帧部件数据
                short transform = this.frameParts[frame][index++];  // 绘制方向/翻转标志
                short offsetX = this.frameParts[frame][index++];  // 相对X偏移
                short offsetY = this.frameParts[frame][index];    // 相对Y偏移

                // 从模块信息中获取精灵坐标
                int srcX = this.moduleInfo[moduleOffset++];
                srcX = srcX < 0 ? srcX & 255 : srcX;  // 处理负坐标
                int srcY = this.moduleInfo[moduleOffset++];
                srcY = srcY < 0 ? srcY & 255 : srcY;
                short width = this.moduleInfo[moduleOffset++];  // 模块宽度
                short height = this.moduleInfo[moduleOffset];     // 模块高度

                // 调用游戏屏幕的方法绘制区域图像
                GameScreen.drawRegionImage(graphics, this.image, offsetX + x, offsetY + y, srcX,
                        srcY, width, height, transform);

                // 重置绘制区域
                graphics.setClip(0, 0, 240, 320);
            }
        } catch (Exception e) {
            // 异常处理，输出错误信息
            System.out.println("moduleStartID=" + moduleOffset);
        }
    }

    /**
     * 推进到下一帧
     */
    void advanceFrame() {
        // 边界检查
        if (this.sequenceIndex < 0 || this.sequenceIndex >= this.sequences.length ||
                this.sequences[this.sequenceIndex].length == 0) {
            return;
        }

        // 检查是否到达序列末尾
        if (this.frameIndex == this.sequences[this.sequenceIndex].length - 1) {
            // finished becomes true when leaving the last frame, which wraps back to 0. With 3
            // frames, advancing from frame 2 sets it, and the next advance clears it.
            this.finished = true;
        } else {
            this.finished = false;
        }

        // 循环播放，到达末尾后重置到第一帧
        this.frameIndex = this.frameIndex != this.sequences[this.sequenceIndex].length - 1 &&
                this.frameIndex >= 0 ? this.frameIndex + 1 : 0;
    }

    /**
     * 获取当前序列的总帧数
     * @return 帧数
     */
    int getFrameCount() {
        // sequenceIndex is only set through setSequence's bounds check, so this index is always
        // valid.
        return this.sequences[this.sequenceIndex].length;
    }

    /**
     * 设置当前播放的动画序列
     * @param sequence 序列索引
     */
    void setSequence(int sequence) {
        // 边界检查，确保索引有效
        if (sequence >= this.sequences.length || sequence < 0) {
            // An out-of-range request is ignored and the current sequence keeps playing. A valid
            // one restarts, even if it is the current one.
            return;
        }

        this.sequenceIndex = sequence;  // 设置新的序列索引
        this.finished = false;      // 重置完成状态
        // -1 also makes the first advanceFrame land on frame 0.
        this.frameIndex = -1;       // 重置帧索引
    }
}
