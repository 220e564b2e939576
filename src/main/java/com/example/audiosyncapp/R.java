package com.example.audiosyncapp;

/**
 * 应用资源类
 * 包含所有布局、字符串、颜色等资源的引用
 */
public final class R {
    private R() {}

    /** 颜色资源 */
    public static final class color {
        /** 背景色 */
        public static int background_subtle = 0x7f060021;
        /** 黑色 */
        public static int black = 0x7f060022;
        /** 深灰色 */
        public static int dark_gray = 0x7f060031;
        /** 浅灰色 */
        public static int light_gray = 0x7f060069;
        /** 中灰色 */
        public static int medium_gray = 0x7f0602a3;
        /** 过程黑 */
        public static int process_black = 0x7f0602e6;
        /** 红色 Pantone */
        public static int red_pantone = 0x7f0602e7;
        /** 白色 */
        public static int white = 0x7f0602f6;

        private color() {}
    }

    /** Drawable 资源 */
    public static final class drawable {
        /** 自定义 SeekBar 轨道 */
        public static int custom_seekbar_track = 0x7f080082;
        /** 调试面板边框 */
        public static int debug_panel_border = 0x7f080083;
        /** 启动器背景 */
        public static int ic_launcher_background = 0x7f0800e4;
        /** 启动器前景 */
        public static int ic_launcher_foreground = 0x7f0800e5;

        private drawable() {}
    }

    /** ID 资源 */
    public static final class id {
        /** 减少按钮 */
        public static int btnMinus = 0x7f0a0063;
        /** 播放/暂停按钮 */
        public static int btnPlayPause = 0x7f0a0064;
        /** 增加按钮 */
        public static int btnPlus = 0x7f0a0065;
        /** 延迟标签 */
        public static int delayLabel = 0x7f0a0093;
        /** 延迟标签1 */
        public static int delayLabel1 = 0x7f0a0094;
        /** 音源选择下拉框 */
        public static int sourceSpinner = 0x7f0a01d5;
        /** 状态文本 */
        public static int statusText = 0x7f0a01ea;
        /** 缓冲位置文本 */
        public static int tvBufferedPosition = 0x7f0a0221;
        /** 默认位置文本 */
        public static int tvDefaultPosition = 0x7f0a0222;
        /** 直播窗口文本 */
        public static int tvLiveWindow = 0x7f0a0223;
        /** 播放位置文本 */
        public static int tvPlaybackPosition = 0x7f0a0224;
        /** 可搜索范围文本 */
        public static int tvSeekableRange = 0x7f0a0225;

        private id() {}
    }

    /** 布局资源 */
    public static final class layout {
        /** 主界面布局 */
        public static int activity_main = 0x7f0d001c;

        private layout() {}
    }

    /** Mipmap 资源 */
    public static final class mipmap {
        /** 启动器图标 */
        public static int ic_launcher = 0x7f0f0000;
        /** 启动器圆形图标 */
        public static int ic_launcher_round = 0x7f0f0001;

        private mipmap() {}
    }

    /** 字符串资源 */
    public static final class string {
        /** 应用名称 */
        public static int app_name = 0x7f11001c;

        private string() {}
    }

    /** 样式资源 */
    public static final class style {
        /** 基础主题 */
        public static int Base_Theme_AudioSyncApp = 0x7f120059;
        /** 应用主题 */
        public static int Theme_AudioSyncApp = 0x7f120247;

        private style() {}
    }

    /** XML 资源 */
    public static final class xml {
        /** 备份规则 */
        public static int backup_rules = 0x7f140000;
        /** 数据提取规则 */
        public static int data_extraction_rules = 0x7f140001;

        private xml() {}
    }
}
