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
			"eNrtXAd4FcUWPjMTQxFBqoCSXCD03nvvgdACiEgREEggBJQqiPTeixTpXaqoiBUEpQiIoIgIqKCgYKUpCOq97+zuye7JZTeEcPe+" +
			"h48vH/xzz5w5bfrs7AKovQAQApvgAZ/P9xemm4CEbPAA5IZQKAap4BFIDXkgDeSCtJAZHoQikA5KwkNQANLjXwaoBA+DBzJCDsgE" +
			"WZAjO/7/MGSFwiilBJbOipRMmJsT/x7Fv+ooOQKaQVUYDEVhMkqbCgVhGkqcBxVhPlSBBZAXXkJtC6EaLIdSsArCfT5vH7RNoo1e" +
			"xFD8l4rZrNFvEv5D6CM8TXhJ9zNO7dVzDNp3RHuPaKEwXZWFGao05k3X8ypCTVQ5iPjP2tCu+9FCoJLcgunnbqE78djzh0Is1IY4" +
			"qEO2OcnSbDjjJ0ejXSX8zFaWk/441dqMRbyqC4tUPRavyzrPY6qOyZNYLoufWeZUkr7HKQ+ml/rR04OS70KIfBPqyp1QD1ZAA/kO" +
			"NJQ7bGORSJ74hum+SPgt4feEXxH+RHiScI6NTxr9CuFsQwc0Nu2Ig4Y2NtnI8A4kGdcIm+hl8kNdTEeRrHqmrPxQH+mRRG/AbGlM" +
			"+LWuJy+0xh7SyiwXBi0x7zDxPKXz5MfeVgea4u89RN+p88ZCC+ZHc6ajE+GHfv5qtPcRi0I4dMN+3Bv1t4XiEIM9vR+Ugy5QAeKh" +
			"JjyF3veCSOiJqXbQGbpDD+iIXH1RZw+k9sHczii3K3J3gmehPZaOM23pCW3MdAQ8znTvdlm3Vk+/63rDxT6iFUQ9AyAfDMHUUCgE" +
			"Y3BkG42j4EC0ZBSOkONwNByBdTAMSsMgKANjoSwMR3tGQnl4Dke7wVADnodaMB7r4AX0YS/Jn2v6mFd8iHp/If2XCX8Lgq9vki3v" +
			"mraEw2ZqN1r+Rfds8A4g3ZuZPVeD4PNnpHc90dxty7ye48Q8G7pm01uElwiP0RjQDNNXXLYxVG/fetv0fuWyrvuy7dpIjJh+Pz7/" +
			"Stkv3o/Jfdn3Zd+x7GzJWnMZc9a3+n4hgT+Bz8r/EfNzkp23l2mu07zbaC7+gvCN2+i5gPmp9XyL9sNtymj7j8KBXF9iFGcGoX6y" +
			"32Esj9rE5lwK5HyJZYrrfnlgnktr0gCv973bqf0c1+d63Mua664weAn9WBiE+tL0/+qCb+/pPlWD67hn2K6nPWKiua6JElmRvk1P" +
			"PwFbMZ1Z97saXEb7LuHv9/TfbWAlPA6r8Xdd2ufV0cu0gzWYbkm02rQ3/I3kF08Ur3yw7i5itsEmZqmxfs5BYzgPTeB71J+d7HgC" +
			"sWlA+2w0fAdPwudowRG05RhK2IfSPkGpn6Gkw8j1KUyAr2AKnIQZcBxmwlGYBfthNpyCOXACVxkHYS58AcvgI7SvvR5T3MdBAdhk" +
			"7eV8zQjbIpamPvQqi98rScavDbyWorWtB85QOrDjXBTsYX3rkOt7JK2vWm3Y3f3ASNiGPi2gM5q3WSzfYv35Y8L5uj2BjG0r2Amt" +
			"4X2UfZ103KCzpe3of6YgjFV/Ev5BeM2mDhLHyQO7WfmDLtvYHPV9HNCY8/4/CA7c3Rhgnpc9QziAMNb9uvPFUR3so3r5muX1JexH" +
			"2I0wnjDhjL8nYXfCpwl7EfYm7ErYg7A/YQzhs2TLfn388cDpwM5/Znv7iPAA6X0SMX/gxnQzfu2CMO9pY84vTOdWOgO+wGhZaTz4" +
			"CdOPUP7PLD8LYTbCpjrPk3AR0y2I1pzWDjfMMTYcrrL1kcbzjt+aidYaND974Jq1ljDLvOVXRqO9S/L/8qO/7ceryfzHRuabet7L" +
			"4IN1QsJGAUh7QJfZU6SBeJHK9CHx7xAYJNJju/jLJg/liRCU9wDJk8mQp9kiqK39rctfL9KydkjPvrxe4gWLxxdCtB06rYHIwMrd" +
			"1GkbREZG8+m0dSIzybGzRel+hItcxvMOEWb6Fi1iYLHoAUtEd5T1vi6rsqiKZcqQ/HdJRiPKK4Pp0kRrYIz3ogY0FTXxd078nVbX" +
			"EykiLF36eh3rVYSz5yjurwM8IjeLQUPLN+LxiNKGP66v6wP9bKIUxb0A+lAwKGef0aIQOx8vzM7HizB6MSv+ojjaVoLF/wPiKclo" +
			"9Qh3uRCjkiS7vkPbD4WqogIMFOWQp3wQ5tsKFK+KScSrMuMv60JMyiUzFpr+ig687vbbsaIuTBS1UX86/Xcc7uwmifZmzNqKZpiX" +
			"ymU7ArsHmijqm/4Z/jRgz3Mbm3na899SopGZN0lE2vDR8yZfWlYmKgm+B10fGyYL7Vl2Kz3dUrTCdHo93VxEs/YcHYQ+9oYLfeYh" +
			"kl3CBdnFjPWZaIfp0CDEp7hDm+vI2lynJNpSalamSxJ8aVyIVQ5aj7xD4+hwNgf1orQba/kqpHcHjdn8mXHvIIyJuB8SfVzYD2lr" +
			"3r6O41BZ8Szzs5+7fno3BnzMxXUtrWe1uttAc+wgjOXgoKyXPOI5Ns8PYe2psgu+Pu9e+/euJ3zbtp0MEiOTaEOjWRsak8S6ZxyL" +
			"23jGN4HFrRLZQWcH3jMpeC5xVo/R3cbekvfNbZ4b/WzzPOU82X8CMeKubLHsOJ2CWHxnY9v3ZtuMEHNcOH/5hPBTwgG0X1wIsWIB" +
			"1vci3LfOZ/yvEb6ut4c8Yi1rGytZ21ps3XMUS1HGEtaelrP0Mib7VcIttBdcDUXFKpa/mfSsYbRXCDcRbiU87Hc/5+Qt/cEjNhpz" +
			"oynrQ78yp+6pNW202MLq4lXrbEi8jr6+xvw07tH1FFtZn38DebZZ9wjFW6yO3mRl9xCNna2Ld1j+btdjFia2uzD3um3z+/eczR6x" +
			"y6Uz388DOM5+HZQ+GiH2uBCHlwmP0Dj5Efbb/ewZ8Kdm/4wSBzH/AMv7JEht4JBLbWBXEGw/4pLtO4Ng+1GXbP/APIuNEMcYfZ3e" +
			"rrqJ42wOOcHyRxt7SXES04sp/xTLX2Q898e1Y6zc7Hfv/QTNQ2dghThtnjuGyw2O61T+O0ycxXico99poaP4UT+z6S9+gNXiPNNz" +
			"kHAwyWdrEzndQb62VvkpiXUwe57j7WncOZeTUUdRwyf5Au2vPfg7E3QQf6J916CTuA4x4g/oIy7DUnEFlomrsF78jnwJ75jk1de9" +
			"4VJBbpnWaEMyFZSQGaCcFFBTAtSWaSBSpoanxN/QWYZAD/EPxMh0GN9Qq/1IiWsrL4tBIeM5lLjJaAUI8xEWpmcbNxhPEcL8hBHk" +
			"cxeK5TMsDvSOg7c9u4PfzgV/NL2xLB1NdzLc0JNwHhgB+WQOKCizQyGZEQrLzFBEZoWi8jEoJnNDKZkNSstcUEaGQVmZBXXmhPLS" +
			"A9VlJqghw6GWfATqyEfRzoIUo84u2Vvb3F8GWnacrM7qugNhR8K67H69O3Whx8/b2AXZ94K8Mv9n/t6Xd1/ev0VeCObndUl2Wn1e" +
			"SpiPjDHycRqTtefoeVI8b5lzljdKvz+u2ZyULIu/BumnZ8be6ohZklm2hYNPbUlWMz2GAZiLob0s6lKdJNfX2mxea+3g9xP6+jEp" +
			"eQZf8zvQ25Lpjdaf/2j+e2S5/0IMGlC91g/cGstby1iny4roUyWX6liz+ckA2lyT1Yn2fNaTIrmWvKYO7alNEue4IZBH1mT+VWM2" +
			"Nbr1nFTW9TsnLc34I10ZlwPR76NlQ7ambWSdh8rG6FMk86ecceYpm1h7PxmFPE2t81DZ3DrvlDwWZYnWguW3ZPlljLMCvd+1NmOU" +
			"T7ZyjFMb2faO5hyPjGH6qgYsflHyqUR9zLo/HOj69pfvdz9Ztmf+VbbJ78Tyq7hgXxPU0TUgMU10V1l2CcDzQDfGu/IU126MVlHX" +
			"5ZE9AjMOmnIrEFZyZRwJk70CaK8b9vX+n7bPI/sEuL7rBGDOa2Kcl8tn0d5+1pm4HGqdl8sBmN+f5Q12MUaDAhyjki7ZOSTAdpZw" +
			"yc5hAbazlH42HSuH4zw+EvWNYHPnJDYHjcPf49nvUfh7NFsDjGHnpeFUfiyjhREfvyORi/gmMtqjhI/peiLkFCwzleXnMb7fIqcx" +
			"Wm7j7FvOgmfkDOgvZ8IaOdu0baBkz97lMpZezNJznM+5pfWtjb5yHls3zWflFyRRfqGZt1YuwpjTeyXeGAf+pax+ejnwsPcNvL3J" +
			"hlUu9uM1AW53sQ5+rWM8ccl8bjDklnW5/lxEbmJthN5r8x1KpsyEux+Dbb9zFSVfd/hWlabjcwf6Lw50ei/N97vtt69u5b9B+CXZ" +
			"cpjl/aHTGstdDuVx3yP36t++ipR7IF7uY2VfJ9zi+n2zOMnvLNI9FV9HGlsOYN0dZLyHzPc/7O2meze+DnQ/tQCmX7WtN+ueXQh7" +
			"B0QrS3d8fLVoH3Qc90jHzBhqeuMl+waYtzvZdoKNiSfRbv7cbyHxfG3pl/y5Ir2n5n2JdCd8yyvh+2s1Se4FaCZ/NGOg1Um0PIty" +
			"tfeHq+k8Gk3/bcakM2EXQjqP8lW3bWPh8ufE/UdeYfHh/VSTQe+l+Q6wfnvR9LGUvHQPvqOyzyYOmo9HCPfbxL4qlfnTr16fdmgb" +
			"Nx3aQVebOskC0SoVdFDpYZRKA6NVRhijQmCsehDGKQHjVShMkDg++zaSfS8S0r0J33Lj3SojhsyfzYQrbPKTq3ODTVntm3s5mJ41" +
			"DvpXOdBXE67Ux6jRKivqzoZ6M8MElYXxrSVc7yBnIeF8wrmEiwgT+tpSwiWEywgXE64jXEA4zxhbVH6sryXGukJFWPO/yo30VcYa" +
			"R+Wx1lAqL6vnFQ7f8FtG8SvA5BVE+kqSV4jJK8zKLbefm1SxJOaOow70Hwkn6/kvqhowV9W0vv+nqmHeTL0PzFAVYLaqBHNUeVZ+" +
			"GuF4vfxMVQVmqaosf4ouZ4bi7wxNIJxEONHhW49TCccSjktB/6A7kD7j/cZSqjlrt/VZ3BsizyjjHFA1s875VCTEq0bMpuGEI43+" +
			"rZogj/VeS7xqynhHEL5AOEbnWaTYdxJVSwcbWjE5owln2dZ7vGqLbWIctY2x1ncwE8YglT/R/DdQtXdoJ5oNHV08Q5kbsHO4/qob" +
			"yptK/nXBOujqot3zCGms9RptuqOKxfR0ohnf+mylekFrpb0rMIvo04x3GFRvTE8m2kzCGS7ZOzuAZ/MJffS8w5jTL4kx55gD/ZwD" +
			"/TjhDw75F6htW++GFFbD0caJ5PcEyh/BYjHeft2jxiSei33D7PcSKuHOfzosMxmaq0nQQk2ATmoKLFO4f/U9T+XpuaMvA2FrwoeD" +
			"8L5URsKh1jvFajrLb+MQz98c6D871PXcJOr6C2rnuB/2rvEbg7S0tRceqBY5y/GuZfPtagddv9rQ00EjtRa6qFXQVa2Bp9VK6K5e" +
			"NvV0U1vRhjeYPfzu9yjrDp3a4neHTuPdzNIb2dy4HsuOuY1uTf5Iv7aVjH2ol+YZ7zDCISmQMSIFZV4gP6277t3UNuY/v/dObd87" +
			"lK0VZlB6N9LpOxzeZ6jP7cC5e7v9t0z918xqp7VmVrscvnOa8D2Ofn7f3dZoCd8G+eY/Aj8akw==";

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
