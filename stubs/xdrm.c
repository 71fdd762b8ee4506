/* Stand-in for the XDRM vendor's licence decoder and entry decryption (not rebuilt here): it always refuses. */
#include "xdrm.h"

int xdrm_decode_licence(const char *content, const char *clientInfo, char *key, size_t keySize, long *playCount,
		long long *expiry) {
	return 0;
}

long xdrm_decrypt(char *data, long len, const char *key, int drmHeaderLen) {
	return -1;
}
