package com.dortatec.app;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int kraft = 0x7F040030;
    }

    public static final class drawable {
        private drawable() { }
        public static int widget_fond = 0x7F060046;
        public static int humanoid_bleu = 0x7F06001F;
        public static int ic_empreinte_fond = 0x7F060026;
        public static int ic_empreinte_monochrome = 0x7F060027;
        public static int ic_empreinte_premier_plan = 0x7F060028;
        public static int ic_encre_fond = 0x7F060029;
        public static int ic_encre_monochrome = 0x7F06002A;
        public static int ic_encre_premier_plan = 0x7F06002B;
        public static int ic_fiche_fond = 0x7F06002C;
        public static int ic_fiche_monochrome = 0x7F06002D;
        public static int ic_fiche_premier_plan = 0x7F06002E;
        public static int ic_jaune_fond = 0x7F06002F;
        public static int ic_jaune_monochrome = 0x7F060030;
        public static int ic_jaune_premier_plan = 0x7F060031;
        public static int ic_menthe_fond = 0x7F060032;
        public static int ic_menthe_monochrome = 0x7F060033;
        public static int ic_menthe_premier_plan = 0x7F060034;
        public static int ic_notification = 0x7F060035;
        public static int ic_tampon_fond = 0x7F060036;
        public static int ic_tampon_monochrome = 0x7F060037;
        public static int ic_tampon_premier_plan = 0x7F060038;
    }

    public static final class font {
        private font() { }
        public static int montserrat = 0x7F070000;
        public static int montserrat_italique = 0x7F070001;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7F0C0004;
        public static int ic_fiche = 0x7F0C0002;
        public static int ic_empreinte = 0x7F0C0000;
        public static int ic_encre = 0x7F0C0001;
        public static int ic_menthe = 0x7F0C0005;
        public static int ic_jaune = 0x7F0C0003;
        public static int ic_tampon = 0x7F0C0006;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7F0E0003;
        public static int widget_description = 0x7F0E0081;
        public static int widget_actu_description = 0x7F0E0080;
    }

    public static final class style {
        private style() { }
        public static int Theme_DortaTec = 0x7F0F0029;
    }

    public static final class xml {
        private xml() { }
        public static int fichiers_partages = 0x7F110000;
        public static int reseau_test = 0x7F110002;
        public static int widget_actu = 0x7F110003;
        public static int widget_actu_grand = 0x7F110004;
        public static int widget_actu_petit = 0x7F110005;
        public static int widget_trio = 0x7F110006;
    }
}
