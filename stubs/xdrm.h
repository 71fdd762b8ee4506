/* Stand-in for the XDRM vendor's licence decoder and entry decryption, which are not rebuilt here:
   xdrm.c always refuses, so no licence is granted and no protected entry is decrypted. */
#ifndef XDRM_H
#define XDRM_H
#include <stddef.h>

/* decodes a V3.lic CONTENT for this client: on grant fills the key, the play count and the expiry
   (a Windows FILETIME) and returns 1; returns 0 when it refuses */
int xdrm_decode_licence(const char *content, const char *clientInfo, char *key, size_t keySize, long *playCount,
		long long *expiry);

/* decrypts a protected entry's LEN bytes in place with KEY; returns the plain length, or -1 when it refuses */
long xdrm_decrypt(char *data, long len, const char *key, int drmHeaderLen);

#endif
