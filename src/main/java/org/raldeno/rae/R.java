package org.raldeno.rae;


public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int author_color=0x7f040000;
        public static final int background_color=0x7f040001;
    }
    public static final class dimen {
        public static final int about_dimens=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int logo_app=0x7f020001;
    }
    public static final class id {
        public static final int about=0x7f080010;
        public static final int ajustes=0x7f08000e;
        public static final int ayuda=0x7f08000f;
        public static final int btn_Eliminar_Cache=0x7f080008;
        public static final int btn_Eliminar_Historial=0x7f080007;
        public static final int buttonSearch=0x7f08000b;
        public static final int buttonVoice=0x7f08000a;
        public static final int editTextField=0x7f080009;
        public static final int historial=0x7f08000d;
        public static final int imageViewAppLogo=0x7f080001;
        public static final int linearLayout1=0x7f080000;
        public static final int linearLayout2=0x7f080002;
        public static final int textViewAppAuthor=0x7f080005;
        public static final int textViewAppDescription=0x7f080004;
        public static final int textViewAppName=0x7f080003;
        public static final int textView_Ajustes=0x7f080006;
        public static final int webView1=0x7f08000c;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int ajustes=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
    }
    public static final class string {
        public static final int about=0x7f060006;
        public static final int about_author=0x7f060008;
        public static final int about_description=0x7f060007;
        public static final int about_logo=0x7f06000c;
        public static final int app_name=0x7f060000;
        public static final int btn_eliminar_cache=0x7f06000a;
        public static final int btn_eliminar_historial=0x7f060009;
        public static final int menu_acercade=0x7f060005;
        public static final int menu_ajustes=0x7f060003;
        public static final int menu_ayuda=0x7f060004;
        public static final int menu_historial=0x7f060002;
        public static final int search=0x7f060001;
        public static final int texto_ajustes=0x7f06000b;
    }
}
