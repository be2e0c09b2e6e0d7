# Stand-in for the package of MeteoInfo's mipylib (another program's library, not to be had
# here); only its `numeric` module is used, see numeric/__init__.py.
