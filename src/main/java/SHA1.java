public class SHA1 {

    private static int rol(int n, int i) {
        return (n << i) | (n >>> (32-i));
    }

    public static String encode(String message) {
        final byte[] bytes = message.getBytes();
        final int N = bytes.length;

        //calcular tamaño del padding (bytes añadidos, se garantiza al menos 1)
        //primero el tamaño de los N bytes + el padding (equivalencia en int's)
        int T = (((N + 8) >> 6) + 1) << 4; // blocks of 16 ints (64 bytes)

        int[] iblocks = new int[T];

        //copiar los bytes en un array de enteros
        int i = 0;
        while (i < N) {
        	iblocks[i >> 2] |= (bytes[i] & 0xff) << ( 24 - (i%4) * 8);
        	i++;
        }

        //añadir el padding
        iblocks[i >> 2] |= 0x80 << (24 - (i%4) * 8);

        //añadir la longitud del mensaje original en bits (último int del bloque)
        iblocks[iblocks.length - 1] = N*8;

        //secuencia expandida de 80 enteros
        int[] W = new int[80];

        //constantes para las rondas de proceso
        int K1 = 0x5A827999;
        int K2 = 0x6ED9EBA1;
        int K3 = 0x8F1BBCDC;
        int K4 = 0xCA62C1D6;

        //iniciadores para el hash
        int a = 0x67452301;
        int b = 0xEFCDAB89;
        int c = 0x98BADCFE;
        int d = 0x10325476;
        int e = 0xC3D2E1F0;

        int iblock = 0;
        while (iblock < iblocks.length) {
            int olda = a;
            int oldb = b;
            int oldc = c;
            int oldd = d;
            int olde = e;

            for (int t=0; t<80; t++) {
            	//calcular cada entrada de la secuencia W
                W[t] = (t < 16)     ? iblocks[iblock + t]
                			        : rol(W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16], 1);

                int f = 0;
                if (t < 20) {
                    f = K1 + ((b & c) | ((~b) & d));
                } else {
                    if (t < 40) {
                        f = K2 + (b ^ c ^ d);
                    } else {
                        if (t < 60) {
                            f = K3 + ((b & c) | (b & d) | (c & d));
                        } else {
                            f = K4 + (b ^ c ^ d);
                        }
                    }
                }
                int temp = rol(a, 5) + e + W[t] + f;
                e = d;
                d = c;
                c = rol(b, 30);
                b = a;
                a = temp;
            }

            a += olda;
            b += oldb;
            c += oldc;
            d += oldd;
            e += olde;

            iblock += 16;
        }

        //construir el valor de retorno (array de 5 enteros -> 160 bits)
        int[] retvals = new int[5];
        retvals[0] = a;
        retvals[1] = b;
        retvals[2] = c;
        retvals[3] = d;
        retvals[4] = e;

        //convertir los elementos del array de retorno a String
        String hexval;
        int j = 0;
        String result = "";
        while (j < retvals.length) {
        	hexval = Integer.toHexString(retvals[j]);
            //rellenar hasta 8 caracteres hexadecimales
        	while (hexval.length() < 8) hexval = "0" + hexval;
        	result += hexval;
        	j++;
        }

        return result;

    }

}
