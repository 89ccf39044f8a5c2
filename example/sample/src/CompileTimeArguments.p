RUN foo.p "abc".
