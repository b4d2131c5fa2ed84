package com.dorlafen.sql;

import com.dorlafen.global.ByteCodec;

/**
 * LR tables of the SQL grammar (src/main/cup/sql.cup, generated with CUP 0.11b, -compact_red),
 * in the layout parser/LrParser reads: production rows {lhs, rhs length}, action rows of
 * (terminal, action) pairs ending with (-1, default), goto rows of (non-terminal, state) pairs.
 * <p>
 * Each table is stored as Base64 of a DEFLATE stream holding, big-endian, the row count, then
 * per row its length (-1 for a missing row) and its shorts.
 */
final class SqlParseTables {

	static final String PRODUCTIONS =
			"eNrFkwdTU0EUhV9eCYlBsRcUAQsdFERAEERAQYpBigI2ICGA0ovEiqIo+u/8R0L2281kw/OBM+o4zjfnnnPv3d0XDMP30zAMU/33" +
			"bf8TFNo0rAS/GwYUvoWfpKxbHr4XLQ+65bzOs9f9ez23npN7nN8ySH+GYScYoH6WOefS6ECRr6W/ln316HpyN6g3UG+gr4F6HfU6" +
			"dA26Bp1J/iB1yUP4SdrQgf4EQ+RD2zfb4QF8P3n/9s13WMb9yshLHid3gj0b/O428D8riv5P6D/la+a8gevwLXyn8b3GDxo/Kor5" +
			"p+EZReGfhKcUhf9FUdx/E3+T+ld0OoX/DS2Zzftn8+6rvOcq/ip7VuhfQdt8B5vvatMfpi+MHyZ/i7rkBeb9b17UeEnjZUVxjy50" +
			"F7oZ3cy9ml3qfeg+fKkLeO8Ccv3ofqVFvpt8N/oOOkkHCr+dejvfIamlH0ywhX0t+JJ32d+KblVa9LdRb0N34HcYWTAzwevsl6xm" +
			"XzX5aur3mCd5X1HMH0IPoR+hbyqaLrT2pJuY06S0OFcj9Ual/ZpOrZdzv3LmF6OLlRYsYW4J+wrJFeJfwddZQa6CXCm6lL+/JJ0U" +
			"FpEroq8SXam0DX0p9auKVgqvkZOsYl4V+RHqI+SH0cP4ko+p75+Wi/5XND2o522N8twB6Gh1t7miP8LcCL+7CN89onypA1pOMghD" +
			"Wp9/17kTfN8JzrHIORc5xxJ6Cf2K3EPqkmPMGUM/Ze9zdJK2RjF3FH8UHWdenHqcd1zDX6P/MPeZJD/J+WL0xcjHyMfIH0FP0TdF" +
			"/rai6OtB96BnyM+wJ4v3niY3Te4F/kv2zNI3S05yjvoceh49j15ALzDvKPM78TvRxxTFPkdjL/lecg9caUJ71/oA5xlg3iB6EP0D" +
			"fZ7+XPpzefc8cnnU88nnM3+L3Bb96ToDZkLxO89hXg55XT9h7/5puei/TdODet7WKM8bgOLvZ5n6Mn3jvP849Wf0R/GjvF+Ud48q" +
			"X+qAlpMMwpDWp+cyfgFc04dV";

	static final String ACTIONS =
			"eNrtXAd4FcUWPjMTQhFBqqKSXCBU6b0TOoROABGRKpBACL2IIr33IkV6lypKEUEElCKggiIiKIKCBVFpVtR739ndk92Ty24I4e59" +
			"Dx9fPvjnnjlz2vTZ2QVQBwEgBDZCKp/P9xemG4KE7JAKckEoFIHU8DCkgdyQFnJCOsgCD8ATkB6Kw4OQHzLgX0aoAA+BBzJBDsgM" +
			"WZHjEfz/IcgGhVBKMSydDSmZMfdR/HsM/6qi5AhoApVhMBSGSShtChSAqShxLpSHeVAJ5kMeeBm1LYAqsAxKwEoI9/m8vdA2iTZ6" +
			"EUPxX2pms0a/SfgPoY/wHOFV3c84dVDPMWhfE+0tooXCNFUapquSmDdNzysPkahyEPFfsKH97kcLgQpyM6afu4XuxGPPHwqxUAPi" +
			"oCbZ5iRLs+G8nxyNdoPwY1tZTvrjVEszFvGqFixUtVm8ruk8j6uaJk9iuSx+ZpnPk/Q9TnkwvcSPngGU3AUh8g2oJfdCbVgOdeVO" +
			"qCffto1FInniS6b7CuFXhN8QfkH4A+EZwtk2Pmn064SzDB3QwLQjDurZ2GQjwzuQZPxG2FAvkw9qYboRyaptysoHdZAeRfS6zJYG" +
			"hGd1PXmgJfaQFma5MGiOeceIp4POkw97W01ojL8PEH2vzhsLzZgfTZmO9oTv+vmr0fYgFoZw6IL9uCfqbw1FIQZ7ej8oA52gHMRD" +
			"JHRA73tAFHTHVBvoCF2hG7RDrt6osxtSe2FuR5TbGbnbQ19oi6XjTFu6QyszHQFPMt37Xdat1dMvut5wcYhoBVDPAMgLQzD1PBSE" +
			"0TiyjcJRcCBaMhJHyLE4Gg7HOhgKJWEQlIIxUBqGoT0joCw8h6PdYKgGL0B1GId18CL6cJDkzzF9zCPeRb0/kv5rhD8Hwdc3yJZd" +
			"pi3hsInajZZ/xT0bvANI9yZmz40g+Pwx6V1HNHfbMq/nODHXhq7ZtIPwKuFJGgOaYPq6yzaG6u1bb5veL1zWdV+2XRuJEdPux+df" +
			"Kful+zG5L/u+7DuWnT1Zay5jzvpK3y8k8CfwWfmXMP9RsvP2Ms11mnc7zcWfEm67jZ7vMT+Nnm/Rvr1NGW3/USiQ60uM4owg1M8j" +
			"dxjLEzaxuZgCOZ9hmaK6Xx6Y69KaNMDrfe9uaj+n9Lke97LmuisMXkY/FgShvjT9P7ng21u6T1Xgd9wz7NbTHjHBXNc0EtmQvl1P" +
			"PwVbMZ1F97sKXEP7ruLvt/TfrWAFPAmr8Hct2ufV1Mu0gdWYbk60GrQ3/JnkF00Ur7yw9i5itt4mZmmwfi5CA/gOGsI3qP8RsuMp" +
			"xMYB7bPR8DU8DZ+gBcfRlpMo4RBK+xClfoySjiHXRzAevoDJcAamwymYASdgJhyGWfA5zIbTuMo4CnPgU1gK76F9bfWY4j4O8sNG" +
			"ay/na0LYGrEk9aHXWPxeTTJ+reD1FK1tPXCe0oEd5xrBAda3PnB9j6T1VasNu7sfGAHb0af5dEbzJovlDtaf3yecp9sTyNi2gL3Q" +
			"Evag7N9Jx590trQb/c8chLHqD8JfCX+zqYPEcfLAflb+qMs2NkV97wc05rz/D4IjdzcGmOdlfQgHEMa6X3e+OKqDQ1QvZ1leb8J+" +
			"hF0I4wkTzvi7E3YlfJawB2FPws6E3Qj7E8YQ9iVbDuvjjwfOBXb+M9vbe4RHSO/TiPkCN6ab8WsThHlPG3N+ZDq30hnw94yWjcaD" +
			"HzD9MOVfZvlZCbMTNtZ5noYrmG5GtKa0dvjTHGPD4QZbH2k8O/3WTLTWoPnZA79ZawmzzA6/MhptF8n/y4/+ph+vJvMfG5lv6Hmv" +
			"gA/WCgkbBCAtlS6zu0gL8SK16UPi3yEwSGTAdvGXTR7KEyEoLxXJk8mQp9kiqK39rctfJ9KxdkjPvrxe4gWLxxdCtLd1Wl2RkZW7" +
			"qdPWi0yM5tNpa0UWkmNni9L9CBc5jecdIsz0LVrEwCLRDRaLrihrjy6roqiMZUqR/F0koz7llcJ0SaLVNcZ7UQ0ai0j8/Sj+Tqfr" +
			"iRIRli59vY71KsLZcxT31wEekYvFoJ7lG/F4REnDH9fX9YF+NlGC4p4ffSgQlLPPaFGQnY8XYufjTzB6ESv+oijaVozF/x3iKc5o" +
			"tQn3uRCj4iS7jkPbD4XKohwMFGWQp2wQ5ttyFK/yScSrIuMv7UJMyiQzFpr+8g687vbbMaIWTBA1UH96/Xcc7uwmirZmzFqLJpiX" +
			"2mU7ArsHmiDqmP4Z/tRlz3MbmHna898Sor6ZN1FE2fDR8yZfOlamURJ8D7g+NkwS2rPsFnq6uWiB6Qx6uqmIZu05Ogh9bJsLfeZB" +
			"kl3MBdlFjPWZaIPp0CDEp6hDm2vH2lz7JNpSGlamUxJ8aV2IVQ5aj+ykcXQYm4N6UNqNtXwl0vs2jdn8mXHPIIyJuB8SvVzYD2lr" +
			"3t6O41Bp0Zf52c9dP70bAj7m4rqW1rNa3a2nOXYQxnJwUNZLHvEcm+eHsPZU0QVfX3Cv/XvXEb5p204GiRFJtKFRrA2NTmLdM5bF" +
			"bRzjG8/iVoHsoLMD7/kUPJe4oMfobmNvyfvyNs+NLts8T/mO7D+NGHFXtlh2nEtBLL62se0bs21GiNkunL98SPgR4QDaLy6AWDEf" +
			"63sh7lvnMf7XCbfo7SG3WMPaxgrWthZZ9xzFEpSxmLWnZSy9lMl+jXAz7QVXQWGxkuVvIj2rGe1Vwo2EWwmP+d3POXNLf/CIDcbc" +
			"aMp616/M5/fUmjZabGZ18Zp1NiS2oK+vMz+Ne3TdxVbW57chz3brHqHYweroDVb2ANHY2brYyfL3ux6zMLHbhbnXbZv33HM2e8Q+" +
			"l858PwngOHs2KH00QhxwIQ6vEB6ncfI97LeH2TPgj8z+2UgcxfwjLO/DILWBD1xqA/uCYPtxl2zfGwTbT7hk+zvmWWyEOMnoa/V2" +
			"1UWcYnPIaZY/ythLijOYXkT5n7P8hcZzf1w7xspNfvfeT9M8dB6Wi3PmuWO4XO+4TuW/w8QFjMdF+p0O2olL+plNf/EtrBLfMT1H" +
			"CQeTfLY2kdMc5GtrlR+SWAez5zne7sadczkJdRQ2fJIv0v7ag78zwzPiD7TvN2gvfocY8Sv0EtdgibgOS8UNWCd+Qb6Ed0zy6Ove" +
			"cKkgl0xntCGZGorJjFBGCoiUADVkWoiSaaCD+Bs6yhDoJv6BGJke4xtqtR8pcW3lZTEoaDyHEjcZLT9hXsJC9GzjT8bzBGE+wgjy" +
			"uRPFsg+LA73j4G3L7uC3ccEfTW8sS0fTnQw39CScB0ZAXpkDCshHoKDMBIVkFnhCZoPC8nEoInNBCZkdSsqcUEqGQWmZFXU+CmWl" +
			"B6rKzFBNhkN1+TDUlI+hnQUoRh1dsreGub8MtOw4WZXV9TOE7Qhrsfv17tSFHj9vAxdk3wvySv2f+Xtf3n15/xZ5IZifxyXZ6fR5" +
			"KWE+MsbIJ2lM1p6j507xvGXOWd5G+v1xzeakZFn81Ug/PTP2VkXMmsyyzRx8ak2ymugxDMBcDG1lYZfqJLm+1mDzWksHv5/S149J" +
			"yTP4mt6B3uZMb7T+/Efz3yPL/BdiUJfqtU7g1lje6sY6XZZHnyq4VMeazU8H0OZIVifa81lPiuRa8ho7tKdWSZzjhkBuGcn8q8Js" +
			"qn/rOams5XdOWpLxR7kyLgei30fLemxNW986D5UN0Kco5k8Z48xTNrT2frIR8jS2zkNlU+u8U/JYlCZaM5bfnOWXMs4K9H7X0oxR" +
			"XtnCMU6tZOs7mnM8Mobpqxyw+DWSHRL1Mev+cKDr21++3/1k2Zb5V9Emvz3Lr+SCfQ1RR+eAxDTRXWXZKQDPA90Y78pSXLswWnld" +
			"l0d2C8w4aMotR1jBlXEkTPYIoL1u2Nfzf9o+j+wV4PquGYA5r6FxXi77or39rDNx+bx1Xi4HYH5/ljfYxRgNCnCMirtk55AA21nM" +
			"JTuHBtjOEvrZdKwchvP4CNQ3nM2dE9kcNBZ/j2O/R+LvUWwNMJqdl4ZT+TGMFkZ8/I5ETuKbwGiPET6u64mQk7HMFJaf2/h+i5zK" +
			"aLmMs285E/rI6dBfzoDVcpZp20DJnr3LpSy9iKVnO59zS+tbG73lXLZumsfKz0+i/AIzb41ciDGn90q8MQ78S1j99HDgYe8beHuS" +
			"DStd7MerA9zuYh38Wst44pL53GDILety/bmI3MjaCL3X5vsgmTIT7n4Mtv3OVRe5xeFbVZqOTxzoPzrQ6b003y+23766lf9Pws9o" +
			"/D7G8n7VaQ3kPofyuO+RB/VvX0XJAxAvD7GyWwg3u37fLE7yO4t0T8XXjsaWI1h3RxnvB+b7H/Z2070b3zN0PzU/pl+zrTfrnl0I" +
			"ewdEK0t3fHzVaR90CvdIJ80YanrjJfsGmLcr2XaajYln0G7+3G8B8Zy19Ev+XJHeU/O+TLoTvuWV8P21SJL7PTSRl8wYaHUSLS+g" +
			"XO394So6j0bTf5sx6UjYiZDOo3xVbdtYuLycuP/I6yw+vJ9qMui9NN8R1m+vmD6WkFfvwXdUDtnEQfPxOOFhm9hXpjJ/+NXrsw5t" +
			"46ZDO+hsUydZIVqlhmdUBhip0sIolQlGqxAYox6AsUrAOBUK4yWOz74NZN9LhHRvwrfMeLfKiCHzZxPhcpv85Opcb1NW++ZeDqZn" +
			"tYP+lQ70VYQr9DFqlMqGurOj3iwwXmVlfGsI1znIWUA4j3AO4ULChL62hHAx4VLCRYRrCecTzjXGFpUP62uxsa5QEdb8r3IhfaWx" +
			"xlG5rTWUysPqebnDN/yWUvzyM3kFkL6C5BVk8gqxcsvs5yZVJIm544QD/RLhJD3/JVUN5qhI6/t/qgrmzdD7wHRVDmapCjBblWXl" +
			"pxKO08vPUJVgpqrM8ifrcqYr/s7QeMKJhBMcvvU4hXAM4dgU9A+6A+kz3m8soZqydluHxb0e8ow0zgFVE+ucT0VBvKrPbBpGOMLo" +
			"36oh8ljvtcSrxox3OOGLhKN1noWKfSdRNXewoQWTM4pwpm29x6vW2CbGUtsYY30HM2EMUvkSzX8DVVuHdqLZ0M7FM5Q5ATuH66+6" +
			"oLwp5F8nrIPOLto9l5DGWq/RptupWExPI5rxrc8Wqge0VNq7AjOJPtV4h0H1xPQkos0gnO6SvbMCeDaf0Ee/cxhz+iUx5px0oF90" +
			"oJ8i/NYh/3tq29a7IYXUMLRxAvk9nvKHs1iMs1/3qNGJ52LfUPu9hEq4858ey0yCpmoiNFPjob2aDEsV7l99L1B5eu7oy0jYkvCh" +
			"ILwvlYnweeudYjWN5bdyiOfPDvTLDnU9J4m6/pTaOe6Hvav9xiAtbe2FB6qFznK8a9h8u8pB10829PRQX62BTmoldFar4Vm1Arqq" +
			"V0w9XdRWtGEbs4ff/R5p3aFTm/3u0Gm8m1h6A5sb12HZ0bfRrckf4de2krEP9dI84x1KOCQFMoanoMyL5OcOVu/bmf/83ju1fe/z" +
			"bK0wndL7kU7f4fD2oT73Ns7du+2/Zeq/ZlZ7rTWz2ufwndOE73H08/vutkZL+DbIl/8BBcwa8w==";

	static final String GOTOS =
			"eNrNWndwFUUY/+3uIwkhJBB6CwJ5hBYIhJJQQ28iRRIgBoiEAAFCEUJHivQiVZGROjJSBxFRKYIGxHEGGzIMf2ABFSvYwAYK3iUv" +
			"d8vd3t3ee08DmeHt+77ffm2/3e97ewewdwCEgYCBKn/LQe4p/xRaXYXihQdlUAItUBLNEYUayrdklEUsopU55dAU5ZGICohERYSj" +
			"EpqhMqqhCkJRFfWUUUvUQrxPHvV9hihaSnB6qJ+fIajJjuMhdsz3PQyL2FEsZs2xlCX4aB6ksh2GeSptm4C2SRsPZBs4+jpuvIbD" +
			"zOfGsznMTG3clc3g6NO48VST/oFskoWfqpyJHG4wN06VjJUqI4WLUzNDnPg4NObkN9BiPYrVwBgWo/PoHd+4PELo6wilRxFGTylZ" +
			"sA2lsAUR9ARKY7uSGTtQg76hy6dHOBmHNPnVySdIIpcDzAnFT3LRgheuZHNvJSN7Khn8MNqgh9l3tNflICVAW/6rz7ACP5IxQOBD" +
			"GcRgjMKfjDQMxmNIx1BMQpbyNx0ZDnKjDXOf0eZOJhck5nsQQ846YAz2kXwX9lEt3yztxHOqHKzAJkn9ByT0G+fsEcxRfd8tiMdG" +
			"SZ+M6zbFxi6jPesFWCNmnQRmrQRmjQu7VkvIWyWBWSmBWSGBWe6MwQYJjES8sUYC87QERiKGkIghZHxfJoFZKrFfQhTMSjyOFX6e" +
			"b0ad61ycEYGcDRF67cLWotrlYNvzfpxf+vkQh39MtE54wUR7FC86+puC/UpV2+2za6/wjKqPa6a1qo1LqIMrLmvDS1xcDwdWW/DW" +
			"fTbG4YhwLYfguFLNTihzjwl9G4/XAqyr0QZ9Jy102a1nPmfPacn8PivQUbQu77ncK58GkI8P2mdRDL6wXKcUXLfJd/P6NMC3Qbex" +
			"8Mz4xdSjFdJvKmfILUkZf1jQ/7KRfcdSZgKhaEqg+Z5IynLjKG3cjERw9FLaOIGU4Ojh3Dj0f84DVWc5c96TqmhBqij9fmV0JxXQ" +
			"g1RET1IJT5Bq2rxsMsa1rnhS1PdH+nTU5nTUEtQPu765pot9qMt5hHh9PUusH/1pgqszK4k0DHB9wgvipMcoUZPdnLSwsLG11H5N" +
			"IkkudbfldLczYCMtcmakhY1ZwjrTkHTSxl6i0+uRvhZyutj4qsrozo17W8bCS3rZ8PrY9kGDiPI/UW0ZJPSpLumnjRuTgZJ5lhpA" +
			"rYk22JduYRvvY6aN/8NteCP8qzskx79+leRK5baXTJLrYYn+W3AamVrQw84gedwZN1fSrll+rFdRLObY+DFPQFtgs6cXPWB9hoc7" +
			"0z0YTjY74jPJzmKz1Uv2uczHg8XQExptOOHi3uCkC+ybLnwzzj0TxLgYZZ/zo25/4Mec8wH9/uxILknXeC+5gbb0INqRn9CeXHc8" +
			"N7zkCvqSq4b5ey3mq/hvsIx85c4e8qOFPPWc+d7PtYyEl5ZGGrmNDOrBMBqBkTQc08ndYtrzvD0TJewpw+FbaPgptKWED7yuLja6" +
			"eFxKADHi5URJ6msrwPH8Ng781g78RAd+Uwd+ggO/iQO/sQM/3oHfwIFf34Ffz4Ef58CPdeDXkVznWi7yKkTB1sUI6g3CHmsUhD0f" +
			"yB4U2ZQcgE1KT0PbO/cVtJMLe7oVw7nIxzSVi2mahA0exNEMh7UZzMlR8UP0uzyabil3PB0qEa9MQbx8vTXNEuCzgxBfXl6O5J4b" +
			"J4nLDeL683LzJOTy+Bku8bMfgHoe/N8ESXSjC+xmCcxWG94OF+u5SyLeqszdcv0k3e/+fQD6soD2ioD2qoD2m+Uz+M70KrrQKwrm" +
			"cw5/wQ/78rW46e9OnNHenWhETzvfF9L3be4LPehN35Xei2IbzjmuT1f6IbrRj/R7CfqxfqdKz1v634FeND9/o59ZPH/zoA+95BjT" +
			"DvSy3/f5sfQahtIvue9fc9+d53emt7iciCh4V6MV/Q7J9Ae0pte5dzbUuPzK7YEb/v3WpD/b/AYsfOelUPdNwfsiVn6rMfxdEPs/" +
			"BbG+Lcjpv33jyphJ72IWi8RsVgpzWEnMZRF4klHMY6GYT+9hAYvCQkbwFPM4rmsaq27Dq6bdnznrrMrNq2Ijs5KAVtH1Hk9jZR/Y" +
			"2tGVxQYwt6GAFi+gNZGWuYS1CtqzucWsneAdN+OnbI52lMhR3Y881s1Em8p6BX398tgAiXVKs+SNYnqfm83SBXMzTHVHq+9suFbf" +
			"c1gmxrJhgjofgnFsFCaybOt+npMzlmVJ9fMT2GgTLZflmGiTWK5zn8ImuOgL1ZhMFtCmCGh5Atp0G7mzTLRebI6L/bhAP5fZQnEP" +
			"xRaZ6E3YEgxgq/x6dnPf80622sU9pGrvWgFtvYC2UUB71kQbzTZzeb3VRu8WG952AW2nFqt+bA/6s12Ovi1jBx0x/dk+8b0mOyB5" +
			"z1qEP2SBL+IflpTn/zkUw07rfQI7ZYPLt+TVZG+LeP8CcrEoxg==";

	/** Decoded once; the parsers only read them (every parse asks for the tables again). */
	private static final short[][]	productionTable	= decode(PRODUCTIONS);

	private static final short[][]	actionTable		= decode(ACTIONS);

	private static final short[][]	gotoTable		= decode(GOTOS);

	private SqlParseTables() {
	}

	static short[][] productions() {
		return productionTable;
	}

	static short[][] actions() {
		return actionTable;
	}

	static short[][] gotos() {
		return gotoTable;
	}

	static short[][] decode(String packed) {
		return ByteCodec.decode(packed);
	}
}
