package com.dorlafen.sql;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.InflaterInputStream;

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
			"eNrtXAd4FcUWPjMTQxFBqoBCLhCq9I5SQodAIBBARDpSAiH0Ioj03osU6dKkiChFLDSlCIigiAiooKCAWEAUBPXed3b3ZPfkshti" +
			"vHvfw8eXD/65Z86cNn12dgHUfgAIgVfhAZ/P9wemG4KEbPAA5IFQKAap4BFIDXkhDeSCtJAZHoTHIR2UhIegIKTHvwxQCR4GD2SE" +
			"HJAJsiBHdvz/YcgKRVBKCSydFSmZMDcn/j2Kf1VRcjg0hsowGIrCZJQ2FQrBNJQ4DyrCfHgSFkA+eAm1LYQqsBxKwUoI8/m8vdA2" +
			"iTZ6EUPxXypms0a/TfgXoY/wLOFV3c84tV/PMWjfEO1dooXCdFUWZqjSmDddz6sIEahyEPGft6Hd9KOFQCW5CdPP3UF34rHnD4VY" +
			"qAFxUJNsc5Kl2XDOT45Gu074ia0sJ/1xqrkZi3hVCxap2ixe13Sex1RNkyexXBY/s8yZJH2PUx5ML/Wjpwcl34EQ+SbUkruhNrwM" +
			"deXbUE/utI1FInniK6b7Z8KvCb8l/ILwe8LThHNsfNLovxDONnRAA9OOOKhnY5ONDO9AknGDsKFepgDUwnQUyaptyioAdZAeSfS6" +
			"zJYGhF/qevJBc+whzcxyuaEp5h0lnvY6TwHsbTWhEf7eR/TdOm8sNGF+RDMd7Qjf9/NXo+1CLAph0Bn7cU/U3xKKQzfs6f2gHHSE" +
			"ChAPEdAeve8BkdAdU62gA3SBrtAWuXqjzq5I7YW5HVBuJ+RuB32hNZaOM23pDi3MdDg8xXTvdVm3Vk+/6nrDxAGiFUI9AyA/DMHU" +
			"UCgMY3BkG42j4EC0ZBSOkONwNByBdTAMSsMgKANjoSwMR3tGQnl4Dke7wVANnofqMB7r4AX0YT/Jn2v6mE+8j3p/IP3XCH8Kgq9v" +
			"ki3vmLaEwUZqN1r+z+7Z4B1Aujcye64HwedPSO86ornblnk9x4l5NnTNpu2EVwlP0BjQGNO/uGxjqN6+9bbp/cJlXfdl27WRbmL6" +
			"/fj8K2W/eD8m92Xfl/23ZWdL1prLmLO+1vcLCfwJfFb+ZczPSXbeXaa5TvNuo7n4M8Ktd9FzCfNT6/kW7bu7lNH2H0UCub7EKM4M" +
			"Qv1k/5uxPG4TmwspkPM5limu++WBeS6tSQO83vfuoPZzUp/rcS9rrrtyw0vox8Ig1Jem/0cXfHtX96kK3MQ9ww497RETzXVNlMiK" +
			"9G16+mnYgunMut9V4BradxV/v6v/bgEr4ClYhb9r0T6vpl6mFazGdFOi1aC94U8kv3iieOWHtf8gZuttYpYa6+cCNICL0BC+Rf3Z" +
			"yY6nERsFtM/GwDfwDHyKFhxDW06ghAMo7SOU+glKOopcH8ME+AKmwGmYASdhJhyHWXAQZsMZmAOncJVxGObCZ7AMPkD7WusxxX0c" +
			"FIRXrb2crzFhS8TS1IdeZ/F7Lcn4tYA3UrS29cA5Sgd2nIuCfaxvHXF9j6T1VasNu7sfGAnb0KcFdEbzFovldtafPyScr9sTyNg2" +
			"g93QHHah7Juk4xadLe1A/zMFYaz6nfA3whs2dZA4Th7Yy8ofdtnGaNT3YUBjzvv/IDj0z8YA87ysD+EAwlj3684XR3VwgOrlS5bX" +
			"m7AfYWfCeMKEM/7uhF0InyXsQdiTsBNhV8L+hN0I+5ItB/XxxwNnAzv/me3tA8JDpPcZxAKBG9PN+LUKwrynjTk/MJ1b6Az4EqNl" +
			"pfHge0w/QvlXWH4WwmyEjXSeZ+BnTDchWjStHW6ZY2wYXGfrI43nbb81E601aH72wA1rLWGW2e5XRqO9Q/L/8KO/5ceryfzLRuab" +
			"et4r4IO1QsIGAUh7QJfZXaSBeJHK9CHx7xAYJNJju/jDJg/liRCU9wDJk8mQp9kiqK39qctfJ9KydkjPvrxe4gWLxxdCtJ06ra7I" +
			"wMrd1mnrRUZG8xl1LDKTHDtblO5HmMhlPO8QuU3fYkQ3WCy6whLRBWXt0mU9ISpjmTIk/x2SUZ/yymC6NNHqGuO9qAaNRAT+zom/" +
			"0+p6IkW4pUtfr2O9ijD2HMX9dYBH5GExqGf5RjweUdrwx/V1faCfTZSiuBdEHwoF5ewzRhRm5+NF2Pn444xezIq/KI62lWDxf494" +
			"SjJabcI9LsSoJMmu49D2Q6GyqAADRTnkKR+E+bYCxatiEvF6gvGXdSEm5ZIZC01/RQded/vtWFELJooaqD+d/jsOd3aTRGszZi1F" +
			"Y8xL5bIdgd0DTRR1TP8Mf+qy57kNzDzt+W8pUd/MmyQibfjoeZMvLSsTlQTfg66PDZOF9iy7mZ5uKpphOr2ejhYxrD3HBKGPbXWh" +
			"zzxEsku4ILsYzd2tMB0ahPgUd2hzbVmba5dEW0rNynRMgi+NC7HKQeuRt2kcHc7moB6UdmMt/yTp3UljNn9m3DMIYyLuh0QvF/ZD" +
			"2pq3t+M4VFb0ZX72c9dP74aAj7m4rqX1rFZ362mOHYSxHByU9ZJHPMfm+SGsPT3hgq/Pu9f+vesI37JtJ4PEyCTa0GjWhsYkse4Z" +
			"x+I2nvFNYHGrRHbQ2YH3XAqeS5zXY/RPY2/J++ouz42u2DxPuUj2n0IM/0e2WHacTUEsvrGx7VuzbYaLOS6cv3xE+DHhANovLoRY" +
			"sQDrexHuW+cz/jcIN+vtIa9Yw9rGCta2Flv3HMVSlLGEtaflLL2MyX6dcBPtBVdBUbGS5W8kPasZ7TXCVwm3EB71u59z+o7+4BEb" +
			"jLnRlPW+X5kz99SaNkZsYnXxunU2JDajr28wP417dN3FFtbntyLPNuseodjO6uhNVnYf0djZunib5e91PWa5xQ4X5l63bd51z9ns" +
			"EXtcOvP9NIDj7JdB6aPhYp8LcXiF8BiNkx9gvz3IngF/bPbPKHEY8w+xvI+C1AaOuNQG9gTB9mMu2b47CLYfd8n298yz2HBxgtHX" +
			"6u2qszjJ5pBTLH+0sZcUpzG9mPLPsPxFxnN/XDvGyo1+995P0Tx0Dl4WZ81zxzC53nGdyn/nFucxHhfod1poKy7rZzb9xXewSlxk" +
			"eg4TDib5bG0ipzvI19Yq3yexDmbPc7zdjTvncjLqKGr4JF+g/bUHf2eCNuJ3tO8GtBM3oZv4DXqJa7BU/ALLxHVYJ35FvoR3TPLp" +
			"694wqSCPTGu0IZkKSsgMUE4KiJAANWQaiJSpob34EzrIEOgq/oJuMh3GN9RqP1Li2srLYlDYeA4lbjNaQcL8hEXo2cYtxvM4YQHC" +
			"cPK5I8WyD4sDvePgbc3u4LdywR9NbyxLx9CdDDf0JJwHhkN+mQMKyexQWGaEIjIzPC6zQlH5GBSTeaCUzAalZS4oI3NDWZkFdeaE" +
			"8tIDVWUmqCbDoLp8BGrKR9HOQhSjDi7ZW8PcXwZadpysyuq6DWFbwlrsfr07daHHz9vABdn3grwy/2f+3pd3X96/RV4I5udzSXZa" +
			"fV5KmI+MMfIpGpO15+h5UzxvmXOWN0q/P67ZnJQsi78a6adnxt6qiFmSWbaJg08tSVZjPYYBmIuhtSzqUp0k19cabF5r7uD30/r6" +
			"MSl5Bl/039DblOmN0Z//aP57ZLn/QgzqUr3WCdway1vdWKfLiuhTJZfqWLP5mQDaHMHqRHs+60mRXEteI4f21CKJc9wQyCsjmH9V" +
			"mE317zwnlbX8zklLM/5IV8blQPT7GFmPrWnrW+ehsgH6FMn8KWececqG1t5PRiFPI+s8VEZb552Sx6Is0Zqw/KYsv4xxVqD3u+Zm" +
			"jPLLZo5xaiFb/q05xyO7MX2VAxa/KNk+UR+z7g8Hur795fvdT5atmX9P2OS3Y/lPumBfQ9TRKSAxTXRXWXYMwPNAN8a78hTXzoxW" +
			"UdflkV0DMw6acisQVnJlHMktewTQXjfs6/k/bZ9H9gpwfdcMwJzX0Dgvl33R3n7Wmbgcap2XywGY35/lDXYxRoMCHKOSLtk5JMB2" +
			"lnDJzmEBtrOUfjYdK4fjPD4S9Y1gc+ckNgeNw9/j2e9R+Hs0WwOMYeelYVR+LKPlJj5+RyIX8U1ktEcJH9P1hMspWGYqy89rfL9F" +
			"TmO0PMbZt5wFfeQM6C9nwmo527RtoGTP3uUyll7M0nOcz7ml9a2N3nIeWzfNZ+UXJFF+oZm3Ri7CmNN7Jd5uDvxLWf30cOBh7xt4" +
			"e5INK13sx6sD3O5iHfxay3jikvncYMgd63L9uYh8lbUReq/NdySZMhPufgy2/c5VZ7nZ4VtVmo5PHeg/ONDpvTTfr7bfvrqT/xbh" +
			"5zR+H2V5v+m0BnKPQ3nc98j9+revIuU+iJcHWNnNhJtcv28WJ/mdRbqn4mtLY8shrLvDjPeI+f6Hvd1078bXhu6nFsT067b1Zt2z" +
			"C2HvgGhl6Y6Przrtg07iHumEGUNNb7xk3wDzdiHbTrEx8TTazZ/7LSSeLy39kj9XpPfUvC+R7oRveSV8fy2C5F6CxvKyGQOtTmLk" +
			"eZSrvT9cRefRaPpvMyYdCDsS0nmUr6ptGwuTVxL3H/kLiw/vp5oMei/Nd4j1259NH0vJq/fgOyoHbOKg+XiM8KBN7CtTmd/96vVZ" +
			"h7Zx26EddLKpkywQo1JBG5UeRqk0MFplhDEqBMaqB2GcEjBehcIEieOzbwPZ9yIh3ZvwLTferTJiyPzZSPiyTX5yda63Kat9cy8H" +
			"07PaQf9KB/oqwhX6GDVaZUXd2VBvZpigsjC+NYTrHOQsJJxPOJdwEWFCX1tKuIRwGeFiwrWECwjnGWOLKoD1tcRYV6hwa/5XeZC+" +
			"0ljjqLzWGkrlY/X8ssM3/JZR/AoyeYWQvoLkFWbyirByy+3nJlUsibnjuAP9MuFkPf9FVQ3mqgjr+3+qCubN1PvADFUBZqtKMEeV" +
			"Z+WnEY7Xy89UT8IsVZnlT9HlzFD8naEJhJMIJzp863Eq4VjCcSnoH3QH0me831hKRbN2W4fFvR7yjDLOAVVj65xPRUK8qs9sGk44" +
			"0ujfqiHyWO+1xKtGjHcE4QuEY3SeRYp9J1E1dbChGZMzmnCWbb3Hq5bYJsZR2xhrfQczYQxSBRLNfwNVa4d2otnQ1sUzlLkBO4fr" +
			"rzqjvKnkX0esg04u2j2PkMZar9Gm26pYTE8nmvGtz2aqBzRX2rsCs4g+zXiHQfXE9GSizSSc4ZK9swN4Np/QRy86jDn9khhzTjjQ" +
			"LzjQTxJ+55B/idq29W5IETUcbZxIfk+g/BEsFuPt1z1qTOK52DfMfi+hEu78p8MykyFaTYImagK0U1NgmcL9q+95Kk/PHX0ZCJsT" +
			"PhyE96UyEg613ilW01l+C4d4/uRAv+JQ13OTqOvPqJ3jfti72m8M0tLWXnigWuQsx7uGzberHHT9aENPB/XVGuioVkIntRqeVSug" +
			"i3rF1NNZbUEbtjJ7+N3vUdYdOrXJ7w6dxruRpTewuXEdlh1zF92a/JF+bSsZ+1AvzTPeYYRDUiBjRArKvEB+bmf1vo35z++9U9v3" +
			"DmVrhRmU3ot0+g6Htw/1uZ04d++w/5ap/5pZ7bbWzGqPw3dOE77H0c/vu9saLeHbIF/9BwVOGmg=";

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

	private SqlParseTables() {
	}

	static short[][] productions() {
		return decode(PRODUCTIONS);
	}

	static short[][] actions() {
		return decode(ACTIONS);
	}

	static short[][] gotos() {
		return decode(GOTOS);
	}

	static short[][] decode(String packed) {
		try {
			DataInputStream in = new DataInputStream(new InflaterInputStream(
					new ByteArrayInputStream(Base64.getDecoder().decode(packed))));
			short[][] table = new short[in.readInt()][];
			for (int i = 0; i < table.length; i++) {
				int length = in.readInt();
				if (length < 0)
					continue;
				table[i] = new short[length];
				for (int j = 0; j < length; j++)
					table[i][j] = in.readShort();
			}
			return table;
		} catch (IOException e) {
			throw new IllegalStateException("corrupt parse table", e);
		}
	}
}
