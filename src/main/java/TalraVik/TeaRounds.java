package TalraVik;

/**
 * The 32 rounds of TEA on one block of two words, with a key of four words.
 */
class TeaRounds {
	private static final int DELTA = 0x9E3779B9;

	static void encrypt(int[] v, int[] k) {
		int v0 = v[0], v1 = v[1], sum = 0;
		for (int i = 0; i < 32; i++) {
			sum += DELTA;
			v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
		}
		v[0] = v0;
		v[1] = v1;
	}

	static void decrypt(int[] v, int[] k) {
		int v0 = v[0], v1 = v[1], sum = DELTA * 32;
		for (int i = 0; i < 32; i++) {
			v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}
}
